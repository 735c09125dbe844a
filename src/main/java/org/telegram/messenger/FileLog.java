package org.telegram.messenger;

import android.util.Log;

/**
 * The app's log: every line goes to the Android log under the given tag.
 */
public class FileLog {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable exception) {
        Log.e(tag, message, exception);
    }
}

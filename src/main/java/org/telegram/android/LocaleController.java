package org.telegram.android;

import org.telegram.messenger.ApplicationLoader;

/**
 * User texts from the app's resources; the key names the string for readers.
 */
public class LocaleController {

    public static String getString(String key, int res) {
        return ApplicationLoader.applicationContext.getString(res);
    }

    public static String formatString(String key, int res, Object... args) {
        return ApplicationLoader.applicationContext.getString(res, args);
    }
}

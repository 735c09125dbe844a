package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the messenger's sign-in: the signed-in user is the int "user_id" in the app's
 * preferences file "userconfig"; without it nobody is signed in and getCurrentUser is null.
 */
public class UserConfig {

    public static TLRPC.User getCurrentUser() {
        SharedPreferences preferences = ApplicationLoader.applicationContext.getSharedPreferences("userconfig", Context.MODE_PRIVATE);
        if (!preferences.contains("user_id")) {
            return null;
        }
        TLRPC.User user = new TLRPC.User();
        user.id = preferences.getInt("user_id", 0);
        return user;
    }
}

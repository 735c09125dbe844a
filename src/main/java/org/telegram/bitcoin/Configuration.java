/*
 * Wraps the preferences the caller passes in; turning off the backup reminder stores false under
 * its key.
 */
package org.telegram.bitcoin;

import android.content.SharedPreferences;

/**
 * The Bitcoin wallet's settings, kept in the app's preferences.
 */
public class Configuration {

    private static final String PREFS_KEY_REMIND_BACKUP = "remind_backup";

    private final SharedPreferences prefs;

    public Configuration(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void disarmBackupReminder() {
        // apply() writes in the background and returns at once.
        prefs.edit().putBoolean(PREFS_KEY_REMIND_BACKUP, false).apply();
    }
}

/*
 * Reads device facts and loads asset fonts through the static application context, which must
 * already be set. The tablet flag is read from a resource once and kept; fonts are cached by asset
 * path, so each file is loaded only once.
 */
package org.telegram.android;

import android.graphics.Typeface;

import java.util.HashMap;

import org.telegram.messenger.ApplicationLoader;
import org.welnotec.org.messenger.R;

/**
 * Device facts and shared assets of the app.
 */
public class AndroidUtilities {

    private static final HashMap<String, Typeface> typefaceCache = new HashMap<>();
    /**
     * Null until the first read, so a stored false is not mistaken for "not read yet".
     */
    private static Boolean isTablet = null;

    public static boolean isTablet() {
        if (isTablet == null) {
            isTablet = ApplicationLoader.applicationContext.getResources().getBoolean(R.bool.isTablet);
        }
        return isTablet;
    }

    public static Typeface getTypeface(String assetPath) {
        synchronized (typefaceCache) {
            Typeface typeface = typefaceCache.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(ApplicationLoader.applicationContext.getAssets(), assetPath);
                typefaceCache.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}

package org.telegram.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * ISO 8601 (basic form, to the millisecond) dates that can stand in file names.
 */
public class Iso8601Format {

    public static DateFormat newDateFormat() {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS", Locale.US);
    }
}

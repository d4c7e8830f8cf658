/* Stand-in for the Dropbox v1 Android SDK (not served by any registry): see DropboxAPI. */
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RESTUtility {
    private static SimpleDateFormat format() {
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    }

    static String formatDate(Date date) {
        return format().format(date);
    }

    public static Date parseDate(String date) {
        try {
            return format().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}

/*
 * Static helper over android.net.Uri.encode for building URL parts from paths.
 */
package app.ui;

import android.net.Uri;

public class UrlUtils {

    /**
     * Percent-encodes every character but the unreserved ones, '/' included, so a path becomes
     * one URL path segment.
     */
    public static String encode(String s) {
        return Uri.encode(s);
    }
}

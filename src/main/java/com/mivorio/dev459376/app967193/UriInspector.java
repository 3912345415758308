package com.mivorio.dev459376.app967193;

import android.net.Uri;

/**
 * Tells what kind of link a URI is and how to show it to the user.
 */
public final class UriInspector {
    private static final int MAX_DISPLAY_LENGTH = 50;

    private UriInspector() {
    }

    /** A mivorio: link to another section of the app. */
    public static boolean isMivorioUri(Uri uri) {
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /** A URI the WebView loads itself. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                || scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("about")
                || scheme.equalsIgnoreCase("data") || scheme.equalsIgnoreCase("javascript"));
    }

    /** The URI as the user reads it, with escapes decoded. */
    public static String describe(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Text cut to a length a toast can show, ending in an ellipsis when cut. */
    public static String shorten(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** A tel: URI holding only the number, without any query after it. */
    public static Uri extractTel(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        int query = number.indexOf('?');
        if (query >= 0) {
            number = number.substring(0, query);
        }
        return Uri.fromParts("tel", number, null);
    }
}

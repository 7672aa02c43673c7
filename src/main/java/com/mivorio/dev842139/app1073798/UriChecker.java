package com.mivorio.dev842139.app1073798;

import android.net.Uri;

/**
 * Tells what kind of link the web screen was asked to open, and gives its text for toasts.
 */
public class UriChecker {

    private static final int MAX_DISPLAY_LENGTH = 60;

    /**
     * An intent: link, or a Play Store web link (play.google.com/store): both are handed to
     * another app instead of being loaded in the WebView.
     */
    public static boolean isAppLink(Uri uri) {
        String scheme = uri.getScheme();
        if ("intent".equalsIgnoreCase(scheme))
            return true;

        String path = uri.getPath();
        return isWebUri(uri) && "play.google.com".equalsIgnoreCase(uri.getHost())
                && path != null && path.startsWith("/store");
    }

    /** http and https links. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The dial Uri for a tel: link: the number is the scheme-specific part, encoded again so that
     * characters such as '#' reach the dialer.
     */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (uri.getFragment() != null)
            number += "#" + uri.getFragment();
        return Uri.fromParts("tel", number, null);
    }

    /** The link as the user reads it, with its escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Cuts a long text to MAX_DISPLAY_LENGTH characters, ending with an ellipsis. */
    public static String shortenForDisplay(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH)
            return text;
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}

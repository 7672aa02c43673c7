package com.mivorio.dev842139.app1073798;

import android.net.Uri;

/**
 * Brings a link into the form the app it is handed to reads. The code tells which kind of link
 * the caller has: 5432 dial, sms and market links (used as they are), 5418 mailto and geo links
 * (written without "//"), 5383 YouTube video links (a watch URL that the YouTube app and any
 * browser open).
 */
public class UriRewriter {

    /** The scheme of this app's own links, e.g. mivorio://example.org/page. */
    static final String APP_SCHEME = "mivorio";

    public static Uri rewrite(Uri uri, int code) {
        switch (code) {
            case 5418: {
                // "mailto://a@b.org" and "geo://1,2" would give the mail or map app "//a@b.org".
                String part = uri.getEncodedSchemeSpecificPart();
                if (part.startsWith("//"))
                    return Uri.parse(uri.getScheme() + ":" + part.substring(2)
                            + (uri.getEncodedFragment() != null ? "#" + uri.getEncodedFragment() : ""));
                return uri;
            }
            case 5383: {
                // vnd.youtube:VIDEO_ID or vnd.youtube://VIDEO_ID, maybe followed by a query.
                String videoId = uri.getEncodedSchemeSpecificPart();
                if (videoId.startsWith("//"))
                    videoId = videoId.substring(2);
                int end = videoId.indexOf('?');
                if (end >= 0)
                    videoId = videoId.substring(0, end);
                if (videoId.length() == 0)
                    return uri;
                return Uri.parse("https://www.youtube.com/watch?v=" + videoId);
            }
            default:
                return uri;
        }
    }

    /**
     * Turns a link of this app's scheme into the https link it stands for; any other link is
     * returned as it is. Throws IllegalArgumentException for an app link with no host.
     */
    public static Uri toExternalUri(Uri uri) {
        if (!APP_SCHEME.equalsIgnoreCase(uri.getScheme()))
            return uri;
        if (uri.getHost() == null || uri.getHost().length() == 0)
            throw new IllegalArgumentException("No host in " + uri);
        return uri.buildUpon().scheme("https").build();
    }
}

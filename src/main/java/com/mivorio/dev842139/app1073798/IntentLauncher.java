package com.mivorio.dev842139.app1073798;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Starts the app that handles a link the web screen does not load itself.
 */
public class IntentLauncher {

    /**
     * Opens an app link: an intent: link is parsed into its intent (as a browser does, it may not
     * name a component), any other link is viewed. Returns false when no app could be started.
     */
    public static boolean launch(Context context, Uri uri) {
        Intent intent;
        try {
            if ("intent".equalsIgnoreCase(uri.getScheme())) {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            context.startActivity(intent);
            return true;
        } catch (URISyntaxException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Views the url in another app; throws ActivityNotFoundException when none can. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** sms and smsto links open a new message (ACTION_SENDTO); other links are viewed. */
    public static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme))
            return new Intent(Intent.ACTION_SENDTO, uri);
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}

package com.mivorio.dev842139.app1073798;

import android.content.Context;

/**
 * The app's theme and name, as its manifest declares them.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The application theme's resource id (0 when the manifest sets none).
     */
    public static int getDefaultTheme(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The name the app shows under its theme: the application's label, which the share text uses
     * ("listening to &lt;name&gt;").
     */
    public static String getThemeName(Context context, int theme) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

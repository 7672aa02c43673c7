package com.mivorio.dev842139.app1073798;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the download cache. AudioCacheService hands it the application context when
 * it is created; before that every network check answers false.
 */
public class ConnectivityUtil {

    private static Context appContext;

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline() {
        if (appContext == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Downloads are allowed on a connected network that is not metered (wifi and the like).
     */
    public static boolean isDownloadAllowed() {
        if (!isOnline())
            return false;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null && !manager.isActiveNetworkMetered();
    }
}

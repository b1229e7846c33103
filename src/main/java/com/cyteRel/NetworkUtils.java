/*
 * Static checks of the active network through ConnectivityManager. context must be assigned before
 * either check, or activeNetwork throws NullPointerException.
 */
package com.cyteRel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, read with the application context that AudioApplication hands over at start.
 */
public final class NetworkUtils {

    static Context context;

    private NetworkUtils() {
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        // No active network, or one that is not yet connected, counts as disconnected.
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}

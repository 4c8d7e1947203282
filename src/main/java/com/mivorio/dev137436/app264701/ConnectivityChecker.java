/*
 * Answers connectivity questions from one static application context that init stores. Both checks
 * go through activeNetwork, which yields null until init has run, so before then they report
 * false.
 */
package com.mivorio.dev137436.app264701;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the active network. AudioCacheService hands it the application context when it
 * is created; before that, no network counts as available.
 */
public class ConnectivityChecker {
    private static Context context;

    static void init(Context context) {
        // Only the application context is kept, so the static field never holds on to a service or
        // activity.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (context == null) {
            return null;
        }
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        final NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isWifiAvailable() {
        final NetworkInfo network = activeNetwork();
        // A connected mobile network gives false here but true from isConnected.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

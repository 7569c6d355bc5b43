/*
 * Asks ConnectivityManager, through the analytics session's context, for the active network and
 * maps it to one of three labels.
 */
package com.valnetec.analyse;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The type of the active network: the literals "none", "wifi" or "mobile".
 */
public final class NetworkUtil {

    public static String getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) AnalyseSession.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as "none". Any connected type
        // other than Wi-Fi counts as "mobile".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        return "mobile";
    }
}

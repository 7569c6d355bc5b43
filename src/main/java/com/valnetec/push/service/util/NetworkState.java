/*
 * Keeps the last network type in one shared instance, so callers can tell whether a connectivity
 * event actually changed the type.
 */
package com.valnetec.push.service.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The current network type, one of the literals "none", "wifi" or "mobile"; "none" at first.
 */
public final class NetworkState {
    private static NetworkState instance;
    private volatile String networkType = "none";

    private NetworkState() {
    }

    public static synchronized NetworkState getInstance() {
        if (instance == null) {
            instance = new NetworkState();
        }
        return instance;
    }

    /**
     * Takes the type of the given network; returns whether it changed.
     */
    public synchronized boolean update(NetworkInfo info) {
        // A null or disconnected network counts as none, Wi-Fi as wifi, and any other connected
        // type, Ethernet included, as mobile; two wifi updates in a row return true, then false.
        String type;
        if (info == null || !info.isConnected()) {
            type = "none";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            type = "wifi";
        } else {
            type = "mobile";
        }
        boolean changed = !type.equals(networkType);
        networkType = type;
        return changed;
    }

    public String getNetworkType() {
        return networkType;
    }
}

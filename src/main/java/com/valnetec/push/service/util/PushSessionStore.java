/*
 * Records in the shared SDK preferences when the server last answered, as wall-clock milliseconds;
 * each call overwrites the value, and commit writes it before returning.
 */
package com.valnetec.push.service.util;

import android.content.Context;

import com.valnetec.push.service.protocol.ServerListFetcher;

/**
 * Keeps the time (ms) of the server's last answer in the SDK prefs under "lastResponseTime".
 */
public final class PushSessionStore {

    public static void update(Context context) {
        ServerListFetcher.getPrefs(context).edit()
                .putLong("lastResponseTime", System.currentTimeMillis()).commit();
    }
}

/*
 * Downloads the server list over HTTP and stores the response text unchanged in the SDK
 * preferences, replacing an earlier list only when the request succeeds. Its static getPrefs names
 * the one preferences file that IdentifierProvider and PushSessionStore also write to.
 */
package com.valnetec.push.service.protocol;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnetec.push.service.HttpTask;
import com.valnetec.push.service.message.HttpResult;
import com.valnetec.push.service.util.Logger;

/**
 * Fetches the push server list and keeps it, as served, in the SDK prefs ("coco_push") under
 * "serverList" for PushChecker.loadServerAddresses.
 */
public final class ServerListFetcher {
    private static final String SERVER_LIST_URL = "http://push.example/serverlist";
    private static ServerListFetcher instance;
    private Context context;

    private ServerListFetcher() {
    }

    /**
     * Shared instance whose context is replaced on every call by the caller's application context.
     */
    public static synchronized ServerListFetcher getInstance(Context context) {
        if (instance == null) {
            instance = new ServerListFetcher();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * The SDK's preferences: appId, channel and the push service's store.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("coco_push", Context.MODE_PRIVATE);
    }

    /**
     * Gets the list over HTTP (a JSON array of {"host", "port"} objects) and keeps it.
     */
    public void fetchServerList() {
        // Runs on the calling thread and blocks until the request ends; commit writes before
        // returning, and a failure only logs, so the list stored earlier stays.
        HttpResult result = HttpTask.getRequest(SERVER_LIST_URL);
        if (result.isSuccess()) {
            getPrefs(context).edit().putString("serverList", result.getContent()).commit();
        } else {
            Logger.debug("fetch server list failed");
        }
    }

}

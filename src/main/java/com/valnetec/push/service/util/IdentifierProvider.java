/*
 * Returns this install's identifier, making and storing a new UUID the first time, or whenever the
 * stored value is missing or empty.
 */
package com.valnetec.push.service.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnetec.push.service.protocol.ServerListFetcher;

import java.util.UUID;

/**
 * An id made once per install (a random UUID), kept in the SDK prefs under "identifier".
 */
public final class IdentifierProvider {
    private static IdentifierProvider instance;

    private IdentifierProvider() {
    }

    public static synchronized IdentifierProvider getInstance() {
        if (instance == null) {
            instance = new IdentifierProvider();
        }
        return instance;
    }

    /**
     * Synchronized so two threads asking at once cannot each make and store a different UUID;
     * commit writes before returning, so later readers get the same id.
     */
    public synchronized String getIdentifier(Context context) {
        SharedPreferences prefs = ServerListFetcher.getPrefs(context);
        String id = prefs.getString("identifier", null);
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("identifier", id).commit();
        }
        return id;
    }
}

/*
 * Settings are fetched once and then read by database and key. Every getter takes the value to
 * return in place of a missing one.
 */
package com.valnetec.analyse.api;

/**
 * Settings fetched from the server, read by database and key.
 */
public interface SettingsProvider {
    void fetchSettings();

    String getString(String database, String key, String defaultVal);

    int getInt(String database, String key, int defaultVal);

    boolean getBoolean(String database, String key, boolean defaultVal);
}

/*
 * A static front for SettingManager. init passes the app id on, load starts a settings fetch, and
 * each getter reads one key of the "analyse" database with the default given.
 */
package com.valnetec.analyse;

/**
 * Upload settings of the "analyse" database, read through SettingManager.
 */
public final class UploadConfig {

    public static void init(String appId) {
        SettingManager.init(appId);
    }

    public static void load() {
        SettingManager.getInstance().fetchSettings();
    }

    /** In seconds. */
    public static int getDiscardTime() {
        // The default of 86400 s is one day.
        return SettingManager.getInstance().getInt("analyse", "discard_time", 86400);
    }

    public static int getMaxCount() {
        return SettingManager.getInstance().getInt("analyse", "max_count", 20);
    }

    /** In seconds. */
    public static int getUploadInterval() {
        // The default is 60 s.
        return SettingManager.getInstance().getInt("analyse", "upload_interval", 60);
    }
}

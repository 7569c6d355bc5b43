/*
 * Provides the plain file read used for stored event files. It is also the callback for a settings
 * fetch, and on success it feeds the answer into the manager and writes it back out through
 * SettingManager.saveCache.
 */
package com.valnetec.analyse;

import com.base.net.http.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads cache files, and is the HTTP callback of SettingManager.fetchSettings: the settings
 * answered are loaded and saved to the compressed cache.
 */
public final class CacheFileReader implements HttpCallback {
    private SettingManager manager;

    public CacheFileReader(SettingManager manager) {
        this.manager = manager;
    }

    /** Throws when the file is missing or unreadable. */
    public static byte[] readFile(String path) throws IOException {
        FileInputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads in 4096-byte chunks until read returns -1 at end of file; an empty file gives
            // an empty array.
            while ((n = in.read(buffer)) > 0) {
                data.write(buffer, 0, n);
            }
            return data.toByteArray();
        } finally {
            // Closed in finally, so the stream is released even when a read throws.
            in.close();
        }
    }

    @Override
    public void onSuccess(String content) {
        AnalyseLog.debug("get setting success " + content);
        // this runs on the HTTP thread, while the getters lock the manager
        synchronized (manager) {
            // Loaded before saving, so the cache written out holds the settings just answered.
            manager.loadCache(content);
            SettingManager.saveCache(manager);
        }
    }

    @Override
    public void onFailure(int statusCode) {
        // Only logs; the manager keeps whatever settings it already held.
        AnalyseLog.debug("get setting failed, status " + statusCode);
    }
}

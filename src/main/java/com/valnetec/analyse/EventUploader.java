/*
 * Sends events as a JSON body, which is the session's base parameters plus an "events" array. A
 * single event that fails goes back to the worker as message 2. A stored file is deleted only
 * after the server accepts it. A file that fails is queued in pendingFiles with its priority, and
 * uploadPending resends it after the dispatcher's delay. All sends are asynchronous, so results
 * arrive later through the callbacks.
 */
package com.valnetec.analyse;

import com.base.net.http.HttpCallback;
import com.base.net.http.HttpManager;
import com.base.net.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads events to the server, one at a time or a stored file at a time. A file the server did
 * not take is kept and retried later through message 3.
 */
public final class EventUploader {
    private static final String UPLOAD_URL = "http://analyse.example/event";
    /**
     * 30 000 ms, handed to EventDispatcher whenever a file is queued for retry.
     */
    private static final long RETRY_DELAY = 30000;

    // files waiting for a retry, with their priority
    private static final Map<String, Boolean> pendingFiles = new LinkedHashMap<String, Boolean>();

    /**
     * The event is sent as a one-element array. If the body can't be built or the server refuses
     * it, it goes back to the worker as message 2.
     */
    public static void uploadEvent(final AnalyseEvent event) {
        String body = null;
        try {
            JSONArray events = new JSONArray();
            events.put(EventStorage.toJson(event));
            body = makeBody(events);
        } catch (JSONException e) {
            AnalyseLog.error("make event body exception " + e.getMessage());
        }
        if (body == null) {
            storeFailedEvent(event);
            return;
        }

        HttpManager.getInstance().send(new HttpRequest(UPLOAD_URL, body), new HttpCallback() {
            @Override
            public void onSuccess(String content) {
                AnalyseLog.debug("upload event " + event.name + " success");
            }

            @Override
            public void onFailure(int statusCode) {
                AnalyseLog.debug("upload event " + event.name + " failed, status " + statusCode);
                storeFailedEvent(event);
            }
        });
    }

    public static void uploadFile(final String path, final boolean high) {
        String body = null;
        try {
            JSONArray events = new JSONArray();
            // The file is split on newlines, and empty lines such as a trailing one are skipped. A
            // line that is not valid JSON is logged and dropped, and the rest are still sent.
            String[] lines = new String(CacheFileReader.readFile(path), "UTF-8").split("\n");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() == 0) {
                    continue;
                }
                try {
                    events.put(new JSONObject(lines[i]));
                } catch (JSONException e) {
                    AnalyseLog.error("skip bad event line in " + path);
                }
            }
            body = makeBody(events);
        } catch (IOException e) {
            AnalyseLog.error("read event file " + path + " exception " + e.getMessage());
            // An unreadable file is logged and left in place, without being queued for retry.
            return;
        } catch (JSONException e) {
            AnalyseLog.error("make file body exception " + e.getMessage());
        }
        if (body == null) {
            retryLater(path, high);
            return;
        }

        AnalyseLog.debug("upload file " + path + (high ? " (high)" : " (low)"));
        HttpManager.getInstance().send(new HttpRequest(UPLOAD_URL, body), new HttpCallback() {
            @Override
            public void onSuccess(String content) {
                AnalyseLog.debug("upload file " + path + " success");
                // Deleted only on success; any failure keeps the file and queues it through
                // retryLater.
                FileHelper.delete(path);
            }

            @Override
            public void onFailure(int statusCode) {
                AnalyseLog.debug("upload file " + path + " failed, status " + statusCode);
                retryLater(path, high);
            }
        });
    }

    public static void uploadPending() {
        Map<String, Boolean> files;
        // taken out of the pending list while they are sent, so no file is sent twice at once
        synchronized (pendingFiles) {
            // Copies the queue and clears it in one locked step. A file that fails during this
            // pass is queued again by retryLater.
            files = new LinkedHashMap<String, Boolean>(pendingFiles);
            pendingFiles.clear();
        }
        for (Map.Entry<String, Boolean> entry : files.entrySet()) {
            // Files deleted since they were queued are dropped without sending.
            if (new File(entry.getKey()).exists()) {
                uploadFile(entry.getKey(), entry.getValue().booleanValue());
            }
        }
    }

    private static void retryLater(String path, boolean high) {
        synchronized (pendingFiles) {
            pendingFiles.put(path, Boolean.valueOf(high));
        }
        EventDispatcher.getInstance().setUploadDelay(RETRY_DELAY);
    }

    private static void storeFailedEvent(AnalyseEvent event) {
        // Message 2 carries the event back to the worker thread.
        AnalyseMessage msg = new AnalyseMessage(2);
        msg.obj = event;
        AnalyseDispatcher.dispatch(msg);
    }

    private static String makeBody(JSONArray events) throws JSONException {
        JSONObject base = AnalyseSession.getBaseParams();
        JSONObject body = new JSONObject();
        // The base parameters are copied first and "events" is put last, so a base key named
        // "events" would be replaced by the array.
        Iterator<?> keyIt = base.keys();
        while (keyIt.hasNext()) {
            String key = keyIt.next().toString();
            body.put(key, base.get(key));
        }
        body.put("events", events);
        return body.toString();
    }

    /**
     * Files of the SDK under the app's files directory.
     */
    public static final class FileHelper {

        public static void delete(String path) {
            if (!new File(path).delete()) {
                AnalyseLog.debug("delete file " + path + " failed");
            }
        }

        public static String getBaseDir() {
            // Ends in "/", so callers append relative paths directly.
            return AnalyseSession.getContext().getFilesDir().getAbsolutePath() + "/";
        }
    }

    /**
     * Lowercase hex MD5 of a string's UTF-8 bytes.
     */
    public static final class Md5Util {

        public static String md5(String text) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
                StringBuilder result = new StringBuilder();
                for (int i = 0; i < digest.length; i++) {
                    // & 0xff turns the signed byte into 0 to 255. A single hex digit gets a
                    // leading 0, so 0x0a gives "0a", each byte gives two characters, and the 16
                    // digest bytes give 32.
                    String hex = Integer.toHexString(digest[i] & 0xff);
                    if (hex.length() == 1) {
                        result.append('0');
                    }
                    result.append(hex);
                }
                return result.toString();
            } catch (NoSuchAlgorithmException e) {
                AnalyseLog.error("md5 exception " + e.getMessage());
            } catch (UnsupportedEncodingException e) {
                AnalyseLog.error("md5 exception " + e.getMessage());
            }
            return "";
        }
    }
}

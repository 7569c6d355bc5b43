/*
 * Appends events as JSON lines to a file that stays open until flush. count tracks the lines in
 * the open file. The caller decides when to call flush, after which the next write opens a newly
 * named file. Files are listed by full path for upload.
 */
package com.valnetec.analyse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored events of one priority, under joyCache/event/&lt;prefix&gt;/. Each file is named by its
 * creation time in ms and holds one JSON event per line; flush closes it and the next event
 * starts a new one.
 */
public final class EventStorage {
    private String dir;
    /**
     * Null means no file is chosen. The next write or getCurrentFile picks a new name.
     */
    private String currentFile = null;
    private FileOutputStream out = null;
    private int count = 0;
    /**
     * The time used for the last chosen name, so that names keep rising within this instance.
     */
    private long lastFileTime = 0;

    public EventStorage(String prefix) {
        dir = EventUploader.FileHelper.getBaseDir() + "joyCache/event/" + prefix + "/";
    }

    /**
     * Appends the full paths of plain files to the caller's list. When the directory does not
     * exist, listFiles returns null and nothing is added.
     */
    public void listFiles(List<String> out) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    out.add(dir + files[i].getName());
                }
            }
        }
    }

    public boolean isNewFile() {
        return currentFile == null;
    }

    public String getCurrentFile() {
        if (currentFile == null) {
            long time = System.currentTimeMillis();
            // Takes the first millisecond after the last name that has no file yet. For example,
            // if the clock reads 1000 and the last name was 1000, it tries 1001, and if a 1001
            // file is left over, it uses 1002.
            while (time <= lastFileTime || new File(dir + time).exists()) {
                time++;
            }
            lastFileTime = time;
            currentFile = dir + time;
        }
        return currentFile;
    }

    public void write(AnalyseEvent event) {
        try {
            if (out == null) {
                File file = new File(getCurrentFile());
                // Creates joyCache/event/<prefix>/ on the first write.
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file, true);
            }
            // One line per event in UTF-8. When the write throws, the error is logged, count stays
            // unchanged and that event is not stored.
            out.write((toJson(event).toString() + "\n").getBytes("UTF-8"));
            count++;
        } catch (IOException e) {
            AnalyseLog.error("write event exception " + e.getMessage());
        } catch (JSONException e) {
            AnalyseLog.error("write event exception " + e.getMessage());
        }
    }

    public int getCount() {
        return count;
    }

    public void flush() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                AnalyseLog.error("close event file exception " + e.getMessage());
            }
            out = null;
        }
        // Reset even when no stream was open, so the next write starts a new file from a count of
        // 0.
        currentFile = null;
        count = 0;
    }

    /**
     * Replaces any existing content of the file and creates missing parent directories first.
     */
    public static void writeFile(String path, byte[] data) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** The event as stored and uploaded: name, timestamp, duration and params. */
    static JSONObject toJson(AnalyseEvent event) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", event.name);
        obj.put("timestamp", event.timestamp);
        obj.put("duration", event.duration);
        // Null params become an empty object, so every line has the same four keys.
        obj.put("params", new JSONObject(event.params != null ? event.params : new HashMap<String, Object>()));
        return obj;
    }
}

/*
 * Handles the analytics worker's messages: 0 loads the config and uploads stored files, 1 tracks
 * an event, 2 stores an event whose upload failed, and 3 uploads pending data. Events are kept in
 * two file stores, high and low priority, each created on first use. An event is sent straight
 * away only when the message's arg1 is 0 and the network check allows it; otherwise it is written
 * to its store. A store's file is flushed and uploaded once it holds enough events or has been
 * open long enough.
 */
package com.valnetec.analyse;

import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventDispatcher {
    private EventStorage highPriorityStorage = null;
    private EventStorage lowPriorityStorage = null;

    /**
     * Begin events waiting for their end, keyed by event name, so only one open begin is kept per
     * name.
     */
    private Map<String, AnalyseEvent> pendingEvents = new HashMap<String, AnalyseEvent>();
    /**
     * Time at which each store's current file was started; storeEvent uses it to decide when that
     * file is due for upload.
     */
    private long lastLowUpload = 0;
    private long lastHighUpload = 0;
    private boolean uploading = false;
    private long uploadDelay = 0;
    private boolean uploadImmediately = false;

    private static EventDispatcher instance = null;

    public static EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    public final void setUploadDelay(long uploadDelay) {
        synchronized (this) {
            // The new delay also becomes the send delay of the upload message queued below.
            this.uploadDelay = uploadDelay;
        }

        // message 3 triggers an upload
        AnalyseMessage msg = new AnalyseMessage(3);
        msg.setDelay(this.uploadDelay);
        AnalyseDispatcher.dispatch(msg);
    }

    public final void handleMessage(Message message) {
        switch (message.what) {
            case 0: // init
                String uploadimm = CCAnalyse2.getMetaData(AnalyseSession.getContext(), "coco_uploadimm");
                // Matched case-insensitively, so "TRUE" or "True" also turns on immediate upload.
                if (uploadimm != null && uploadimm.toLowerCase().equals("true")) {
                    this.uploadImmediately = true;
                }

                AnalyseLog.debug("Execute thread init");
                UploadConfig.load();

                List<String> hItemList = new ArrayList<String>();
                getHighPriorityStorage().listFiles(hItemList);

                for (int i = 0; i < hItemList.size(); i++) {
                    // Every high-priority file is uploaded, with no age check.
                    EventUploader.uploadFile(hItemList.get(i), true);
                }

                List<String> lItemList = new ArrayList<String>();
                getLowPriorityStorage().listFiles(lItemList);

                long time = System.currentTimeMillis();
                for (int i = 0; i < lItemList.size(); i++) {
                    boolean isSkip = false;
                    // Low-priority file names hold their creation time in milliseconds; a name
                    // that doesn't parse is deleted and skipped.
                    String fileName = lItemList.get(i).substring(lItemList.get(i).lastIndexOf("/") + 1);
                    long fileTime = 0;
                    try {
                        fileTime = Long.parseLong(fileName);
                    } catch (Exception e) {
                        AnalyseLog.debug("file error ：" + lItemList.get(i));
                        EventUploader.FileHelper.delete(lItemList.get(i));
                        isSkip = true;
                    }

                    // Age is measured in seconds against the discard time: with now at 1,000,000
                    // ms and a file at 400,000 the age is 600 s, so with a discard time of 300 the
                    // file is deleted instead of uploaded.
                    if (!isSkip && (time - fileTime) / 1000 > UploadConfig.getDiscardTime()) {
                        isSkip = true;
                        AnalyseLog.debug("file " + lItemList.get(i) + " need to discard");
                        EventUploader.FileHelper.delete(lItemList.get(i));
                    }

                    if (!isSkip) {
                        EventUploader.uploadFile(lItemList.get(i), false);
                    }
                }
                break;
            case 1: // track event
                AnalyseEvent event = (AnalyseEvent) message.obj;
                if (event.begin) {
                    // A newer begin with the same name replaces the older one.
                    if (pendingEvents.get(event.name) != null) {
                        pendingEvents.remove(event.name);
                    }

                    pendingEvents.put(event.name, event);
                    return;
                } else if (event.end) {
                    AnalyseEvent beginEvent = pendingEvents.get(event.name);
                    if (beginEvent == null) {
                        // An end with no stored begin is dropped.
                        return;
                    }

                    // Duration is the end time minus the begin time (begin 1000 and end 4000 give
                    // 3000), and the begin event is what gets sent or stored.
                    beginEvent.duration = event.timestamp - beginEvent.timestamp;
                    event = beginEvent;
                    pendingEvents.remove(event.name);
                }

                // Direct sending needs arg1 0 and either immediate upload on with a network type
                // other than the "none" literal, or a network type equal to the "wifi" literal;
                // every other case stores the event.
                if (message.arg1 == 0 && this.uploadImmediately && NetworkUtil.getNetworkType() != "none") {
                    AnalyseLog.debug("upload event directly");
                    EventUploader.uploadEvent(event);
                } else if (message.arg1 == 0 && NetworkUtil.getNetworkType() == "wifi") {
                    AnalyseLog.debug("upload event directly");
                    EventUploader.uploadEvent(event);
                } else {
                    storeEvent(event);
                }
                break;
            case 3: // upload
                AnalyseLog.debug("execute upload message");
                synchronized (this) {
                    // Cleared under the same lock that setUploadDelay uses.
                    this.uploading = false;
                    this.uploadDelay = 0;
                }

                EventUploader.uploadPending();
                break;
            case 2: // upload failed
                AnalyseLog.debug("event upload failed, save it");
                event = (AnalyseEvent) message.obj;
                storeEvent(event);
                break;
            default:
                break;
        }
    }

    private EventStorage getHighPriorityStorage() {
        if (highPriorityStorage == null) {
            highPriorityStorage = new EventStorage("h");
        }
        return highPriorityStorage;
    }

    private EventStorage getLowPriorityStorage() {
        if (lowPriorityStorage == null) {
            lowPriorityStorage = new EventStorage("l");
        }
        return lowPriorityStorage;
    }

    private void storeEvent(AnalyseEvent event) {
        EventStorage storage;
        long lastUpload;

        if (event.highPriority) {
            storage = getHighPriorityStorage();
            lastUpload = lastHighUpload;
        } else {
            storage = getLowPriorityStorage();
            lastUpload = lastLowUpload;
        }

        if (storage == null) {
            AnalyseLog.error("failed to get storage");
            return;
        }

        // A fresh file restarts this store's upload clock, so the interval counts from the file's
        // first event.
        if (storage.isNewFile()) {
            lastUpload = System.currentTimeMillis();

            if (event.highPriority) {
                lastHighUpload = lastUpload;
            } else {
                lastLowUpload = lastUpload;
            }
        }
        // Read before the write, so the upload below names the file this event went into.
        String file = storage.getCurrentFile();
        AnalyseLog.debug("storage event " + event.name + " to file " + file);

        storage.write(event);
        // The file is uploaded when its count reaches the max count or it is older than the upload
        // interval in seconds; with an interval of 60, a file started 61,000 ms ago is uploaded on
        // its next stored event.
        if (storage.getCount() >= UploadConfig.getMaxCount() || (System.currentTimeMillis() - lastUpload) > (UploadConfig.getUploadInterval() * 1000)) {
            storage.flush();
            AnalyseLog.debug("storage " + file + " need upload");
            EventUploader.uploadFile(file, event.highPriority);
        }
    }
}

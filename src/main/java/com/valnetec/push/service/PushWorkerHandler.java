/*
 * Lazily starts a single HandlerThread on the first call and keeps the ExecuteHandler bound to its
 * looper; synchronization keeps two first callers from starting two threads.
 */
package com.valnetec.push.service;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The push service's one worker thread: its handler hands every message to CCExecute.handle.
 */
public final class PushWorkerHandler {
    private static Handler handler = null;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("coco-push-worker");
            thread.start();
            handler = new ExecuteHandler(thread.getLooper());
        }
        return handler;
    }
}

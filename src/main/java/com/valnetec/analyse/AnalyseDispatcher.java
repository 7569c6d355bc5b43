/*
 * Moves analytics work off the caller's thread. Every message goes to one lazily started looper
 * thread, where EventDispatcher handles it in the order it becomes due.
 */
package com.valnetec.analyse;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * The analytics worker thread. Each dispatched AnalyseMessage is handed, after its delay, to
 * EventDispatcher.handleMessage on that thread.
 */
public final class AnalyseDispatcher {
    private static Handler handler = null;

    /**
     * Synchronized, so that two first callers cannot each start a thread. The single "CCAnalyse"
     * thread is created on the first dispatch and lives on.
     */
    private static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("CCAnalyse");
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    EventDispatcher.getInstance().handleMessage(msg);
                }
            };
        }
        return handler;
    }

    public static void dispatch(AnalyseMessage message) {
        Handler handler = getHandler();
        // what, arg1 and obj are copied across and arg2 is always 0. With the default delay of 0,
        // the message is due at once.
        Message msg = handler.obtainMessage(message.what, message.arg1, 0, message.obj);
        handler.sendMessageDelayed(msg, message.delay);
    }
}

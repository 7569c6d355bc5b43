/*
 * Thin wrapper over android.util.Log with one tag and a process-wide debug switch that stays off
 * until setDebug(true).
 */
package com.valnetec.push.service.util;

import android.util.Log;

/**
 * The push SDK's log, tag "CCPush": debug and log only while debug is on, info and error always.
 */
public final class Logger {
    private static final String TAG = "CCPush";
    /**
     * Volatile, so a switch made on one thread is seen at once by the worker thread and every
     * other thread.
     */
    private static volatile boolean debug = false;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void debug(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}

/*
 * Wraps android.util.Log behind one tag. Only debug output can be switched off.
 */
package com.valnetec.analyse;

import android.util.Log;

/**
 * Log output of the analytics SDK under the tag "CCAnalyse". Debug lines are written only while
 * debug is on.
 */
public final class AnalyseLog {
    private static final String TAG = "CCAnalyse";
    /**
     * Off by default. Info and error lines are written whatever this holds.
     */
    private static boolean debug = false;

    public static void setDebug(boolean debug) {
        AnalyseLog.debug = debug;
    }

    public static void debug(String msg) {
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

/*
 * A plain holder that AnalyseDispatcher.dispatch copies field by field into an Android Message.
 * delay is package-private, so outside this package only setDelay changes it.
 */
package com.valnetec.analyse;

/**
 * A message for the analytics worker thread: its code (what), arg1 and obj, delivered after an
 * optional delay.
 */
public final class AnalyseMessage {
    public int what;
    public int arg1 = 0;
    public Object obj = null;
    long delay = 0;

    public AnalyseMessage(int what) {
        this.what = what;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}

/*
 * Handler bound to a given looper that forwards every message to CCExecute.handle on that looper's
 * thread.
 */
package com.valnetec.push.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class ExecuteHandler extends Handler {


    ExecuteHandler(Looper looper) {
        super(looper);
    }

    public final void handleMessage(Message message) {
        CCExecute.handle(message);
    }

}

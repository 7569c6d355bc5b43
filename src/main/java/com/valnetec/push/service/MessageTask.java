/*
 * Runnable that sends a message to the push worker handler when run. The one-argument form sends a
 * new message with only what set; the four-argument form builds its message up front with what and
 * obj, leaving arg1 and arg2 at zero.
 */
package com.valnetec.push.service;

import android.os.Handler;
import android.os.Message;

public final class MessageTask implements Runnable {
    private int msgType = 0;
    private Message message = null;

    MessageTask(int msgType) {
        this.msgType = msgType;
    }

    MessageTask(int msgType, int arg1, int arg2, Object obj) {
        super();
        message = new Message();
        message.what = msgType;
        message.arg1 = 0;
        message.arg2 = 0;
        message.obj = obj;
    }

    public final void run() {
        Handler handler = PushWorkerHandler.getHandler();
        if (message != null) {
            handler.sendMessage(message);
            return;
        }
        Message msg = new Message();
        msg.what = msgType;
        handler.sendMessage(msg);
    }
}

/*
 * Decoded by MessageCodec.decodeBody for id 1006; each field takes the body's key of the same
 * name, and only title can be changed afterwards, through setTitle.
 */
package com.valnetec.push.service.message;

import com.valnetec.push.service.util.Logger;

/** A push message (1006) from the server: a notification (title, text) and/or an app message. */
public class PushResponse {
    private String appId;
    private String msgId;
    private String token;
    private String title;
    private String text;
    private String appMsg;
    private String packageName;

    public String getAppId() {
        return appId;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getToken() {
        return token;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public String getAppMsg() {
        return appMsg;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Only logs through Logger.debug, so nothing shows while debug is off; a null field prints as
     * the word null.
     */
    public void handle() {
        Logger.debug("push message " + msgId + " of app " + appId + ": title=" + title + ", text=" + text + ", appMsg=" + appMsg);
    }
}

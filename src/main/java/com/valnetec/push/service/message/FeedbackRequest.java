/*
 * Write-only body for Gson: appId, token and msgId have the same names as PushResponse's fields,
 * so a feedback can repeat those of the push it answers, with its own code and message.
 */
package com.valnetec.push.service.message;

/** Feedback (1006) that the device sends for each push message it got. */
public class FeedbackRequest {
    private String appId;
    private String token;
    private String msgId;
    private int code;
    private String message;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

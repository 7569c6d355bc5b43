/*
 * Plain result holder: success starts false, so a result nobody fills reads as a failure, and
 * ServerListFetcher reads content only after isSuccess returns true.
 */
package com.valnetec.push.service.message;

/** The outcome of an HTTP request: content is set only on status 200. */
public class HttpResult {
    private boolean success;
    private String content;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

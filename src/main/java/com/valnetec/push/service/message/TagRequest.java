/*
 * Request body for tags: setOperation writes the field cmd, and setTags keeps the caller's own
 * list, so changes to that list before encoding appear in the JSON.
 */
package com.valnetec.push.service.message;

import java.util.List;

/** Tag request (1004): cmd is set or del. */
public class TagRequest {
    private String appId;
    private String appPackage;
    private String cmd;
    private List<String> tags;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public void setOperation(String cmd) {
        this.cmd = cmd;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}

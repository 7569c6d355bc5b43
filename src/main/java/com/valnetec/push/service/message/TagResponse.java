/*
 * Decoded by MessageCodec.decodeBody for id 1004; a tag list is null when its key is absent, and
 * the getters return the decoded lists themselves rather than copies.
 */
package com.valnetec.push.service.message;

import java.util.List;

/** Server's answer to a tag request (1004), with the tags that it took and those that it refused. */
public class TagResponse {
    private int code;
    private String cmd;
    private String appId;
    private String appPackage;
    private List<String> succeedTags;
    private List<String> failTags;

    public int getCode() {
        return code;
    }

    public String getCmd() {
        return cmd;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public List<String> getSucceedTags() {
        return succeedTags;
    }

    public List<String> getFailTags() {
        return failTags;
    }
}

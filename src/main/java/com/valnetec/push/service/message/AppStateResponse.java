/*
 * Decoded by MessageCodec.decodeBody for id 1003; a key missing from the body leaves its field
 * null or 0, so registerId stays null unless the server sent it.
 */
package com.valnetec.push.service.message;

/** Server's answer to an app state request (1003); a register answer carries the register id. */
public class AppStateResponse {
    private int code;
    private String action;
    private String appId;
    private String appPackage;
    private String registerId;

    public int getCode() {
        return code;
    }

    public String getAction() {
        return action;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getRegisterId() {
        return registerId;
    }
}

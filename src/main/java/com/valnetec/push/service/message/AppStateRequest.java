/*
 * Request body for an app state change: MessageCodec.buildAppStateRequest sets app id and package,
 * and setState writes the field action, so the JSON key is action.
 */
package com.valnetec.push.service.message;

/** App state request (1003): action is register, login or logout. */
public class AppStateRequest {
    private String appId;
    private String appPackage;
    private String action;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getAction() {
        return action;
    }

    public void setState(String action) {
        this.action = action;
    }
}

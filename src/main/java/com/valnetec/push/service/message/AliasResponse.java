/*
 * Filled only by Gson in MessageCodec.decodeBody for id 1005; with no setters, any key missing
 * from the body leaves code 0 and the strings null.
 */
package com.valnetec.push.service.message;

/** Server's answer to an alias request (1005). */
public class AliasResponse {
    private int code;
    private String alias;
    private String appId;
    private String appPackage;

    public int getCode() {
        return code;
    }

    public String getAlias() {
        return alias;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppPackage() {
        return appPackage;
    }
}

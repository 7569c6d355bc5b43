/*
 * Request body for setting or deleting an alias: MessageCodec.buildAliasRequest fills app id and
 * package, and Gson writes each field under its own name.
 */
package com.valnetec.push.service.message;

/** Alias request (1005): an empty alias deletes it. */
public class AliasRequest {
    private String appId;
    private String appPackage;
    private String alias;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}

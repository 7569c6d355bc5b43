/*
 * Set-only body that Gson writes under its field names; a field left unset stays null, and Gson
 * leaves it out of the JSON.
 */
package com.valnetec.push.service.message;

/** Body of an init request (1001). */
public class InitRequest {
    private String uniqueId;
    private String identifier;
    private String version;

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

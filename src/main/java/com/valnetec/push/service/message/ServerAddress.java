/*
 * A host and port fixed at construction: there are no setters, so an instance never changes once
 * made.
 */
package com.valnetec.push.service.message;

/** A push server's host and TCP port, as the server list names them. */
public class ServerAddress {
    private String host;
    private int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}

package com.base.net.http;

/**
 * Stand-in for an outside HTTP library that can't be had: a GET of a URL, or a POST of a body.
 */
public class HttpRequest {
    private final String url;
    private final String body;

    public HttpRequest(String url) {
        this(url, null);
    }

    public HttpRequest(String url, String body) {
        this.url = url;
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    /** The POST body; null for a GET. */
    public String getBody() {
        return body;
    }
}

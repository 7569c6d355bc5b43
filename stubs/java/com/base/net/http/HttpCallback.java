package com.base.net.http;

/**
 * Stand-in for an outside HTTP library that can't be had: the answer to a request, on
 * HttpManager's thread.
 */
public interface HttpCallback {
    /** Status 200, with the body as UTF-8 text. */
    void onSuccess(String content);

    /** Any other status, or 0 when the request did not get an answer. */
    void onFailure(int statusCode);
}

/*
 * Decoded by MessageCodec.decodeBody for id 1001; because int fields start at 0, a body with no
 * code key also reads code 0.
 */
package com.valnetec.push.service.message;

/** Server's answer to init (1001): code 0 on success, and the heartbeat intervals in seconds. */
public class InitResponse {
    private int code;
    private int interval;
    private int minInterval;
    private int maxInterval;

    public int getCode() {
        return code;
    }

    public int getInterval() {
        return interval;
    }

    public int getMinInterval() {
        return minInterval;
    }

    public int getMaxInterval() {
        return maxInterval;
    }
}

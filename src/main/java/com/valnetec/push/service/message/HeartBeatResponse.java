/*
 * Decoded by MessageCodec.decodeBody for id 1002; an interval key missing from the body reads as
 * 0.
 */
package com.valnetec.push.service.message;

/** Server's answer to a heartbeat (1002): the intervals to keep, in seconds. */
public class HeartBeatResponse {
    private int interval;
    private int minInterval;
    private int maxInterval;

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

/*
 * Holds the three intervals under the same names as InitResponse and HeartBeatResponse, so either
 * answer can be copied in; only interval can be read back, through getHeartbeatInterval.
 */
package com.valnetec.push.service.message;

/** Heartbeat intervals in seconds, as PushChecker keeps them. */
public class HeartBeatRequest {
    private int interval;
    private int minInterval;
    private int maxInterval;

    public int getHeartbeatInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setMinInterval(int minInterval) {
        this.minInterval = minInterval;
    }

    public void setMaxInterval(int maxInterval) {
        this.maxInterval = maxInterval;
    }
}

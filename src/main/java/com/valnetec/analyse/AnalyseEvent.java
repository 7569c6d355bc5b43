/*
 * A mutable holder that DefaultAnalyse fills in. EventStorage.toJson writes it out as name,
 * timestamp, duration and params.
 */
package com.valnetec.analyse;

import java.util.Map;

/**
 * One recorded event. A begin event waits for its end event, which gives it its duration.
 */
public final class AnalyseEvent {
    public String name;
    public boolean begin = false;
    public boolean end = false;
    /**
     * Milliseconds since the epoch, stamped when the event is dispatched.
     */
    public long timestamp = 0;
    public long duration = 0;
    public boolean highPriority = false;
    public Map<String, Object> params = null;
}

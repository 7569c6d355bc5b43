/*
 * Each recording call builds an AnalyseEvent and stamps it with the current time. It is then sent
 * as message 1 through AnalyseDispatcher, so the caller returns at once and the later handling
 * runs on the worker thread.
 */
package com.valnetec.analyse;

import com.valnetec.analyse.api.AnalyseApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Records events by sending them as message 1 to the worker thread. resume and pause record the
 * begin and end of the "session" event.
 */
public class DefaultAnalyse implements AnalyseApi {

    @Override
    public void recordEvent(String name, boolean highPriority) {
        // Passes null params, which EventStorage.toJson writes as an empty JSON object.
        recordEvent(name, null, highPriority);
    }

    @Override
    public void recordEvent(String name, Map<String, Object> params, boolean highPriority) {
        AnalyseEvent event = new AnalyseEvent();
        event.name = name;
        // copied, because callers may change their map after the call
        event.params = params != null ? new HashMap<String, Object>(params) : null;
        event.highPriority = highPriority;
        dispatch(event);
    }

    @Override
    public void resume() {
        AnalyseEvent event = new AnalyseEvent();
        event.name = "session";
        // Only the begin flag is set. The matching pause event carries only end, and the two share
        // the name "session".
        event.begin = true;
        dispatch(event);
    }

    @Override
    public void pause() {
        AnalyseEvent event = new AnalyseEvent();
        event.name = "session";
        event.end = true;
        dispatch(event);
    }

    private static void dispatch(AnalyseEvent event) {
        // Stamped on the caller's thread at dispatch time, not when the worker handles the
        // message.
        event.timestamp = System.currentTimeMillis();
        AnalyseMessage msg = new AnalyseMessage(1);
        msg.obj = event;
        AnalyseDispatcher.dispatch(msg);
    }
}

/*
 * The recording contract that DefaultAnalyse implements: named events with optional params and a
 * priority, plus session resume and pause.
 */
package com.valnetec.analyse.api;

import java.util.Map;

/**
 * The recording calls of an analytics instance.
 */
public interface AnalyseApi {
    void recordEvent(String name, boolean highPriority);

    void recordEvent(String name, Map<String, Object> params, boolean highPriority);

    void resume();

    void pause();
}

/*
 * post runs the task at once on the caller's thread, and the bus queues nothing itself.
 */
package com.valnetec.push.service;

/**
 * Posts a message task, which hands its message to the worker thread's handler.
 */
public final class EventBus {

    public static void post(MessageTask task) {
        task.run();
    }
}

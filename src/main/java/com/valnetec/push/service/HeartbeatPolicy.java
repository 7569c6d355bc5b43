/*
 * Implemented by each timed task of the push service. PackageHandler runs execute on the type's
 * timer, and a true result schedules the next run after nextDelay.
 */
package com.valnetec.push.service;

/**
 * A timed task of the push service, run by PackageHandler on timer 100 + type: HttpTask 0,
 * PushChecker 1, HeartbeatTask 2, RegisterTask 3, DeviceInfo 4.
 */
public interface HeartbeatPolicy {
    int getType();

    /** The period that a restarted task of this type starts from. */
    int getPeriod();

    /** Advances the period and returns the delay in ms until the next run; 0 runs it no more. */
    long nextDelay();

    /** Runs the task; true schedules it again after nextDelay. */
    boolean execute();
}

/*
 * Names the two ends of a time range, its start and its end.
 */
package com.brivono.fs.trframework;

public enum TimeBound {
    startTime,
    endTime
}

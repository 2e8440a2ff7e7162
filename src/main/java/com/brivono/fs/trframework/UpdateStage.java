/*
 * Names update stages, time metrics and progress as enum constants.
 */
package com.brivono.fs.trframework;

/** @exclude */
public enum UpdateStage {
    image,
    state,
    transmitTimeMetric,
    rebootTimeMetric,
    verifyTimeMetric,
    totalTimeMetric,
    transmitProgress
}

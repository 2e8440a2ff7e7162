/*
 * Three application states: Foreground, Background and Unknown, the last listed first so it has
 * ordinal 0.
 */
package com.brivono.fs.trframework;

public enum ApplicationState {
    Unknown,
    Foreground,
    Background
}

/*
 * Callback with a single no-argument hook that signals completion.
 */
package com.brivono.fs.trframework;

public interface ByteCallback {
    void onDone();
}

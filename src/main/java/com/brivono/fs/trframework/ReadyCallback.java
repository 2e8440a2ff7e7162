/*
 * Callback that receives a broker through its single onReady hook.
 */
package com.brivono.fs.trframework;

public interface ReadyCallback {
    void onReady(TRBroker broker);
}

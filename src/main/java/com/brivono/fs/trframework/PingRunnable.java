/*
 * Runnable carrying an error, a JSON object, a latency and a ping delegate, which on run passes
 * all of them to TRFramework.bluetoothStateManager, so the result is handled on whichever thread
 * runs it.
 */
package com.brivono.fs.trframework;

import org.json.JSONObject;

public final class PingRunnable
    implements Runnable {
    public final TRFramework framework;
    public final TRError error;
    public final JSONObject json;
    public final long latency;
    public final TRFramework.TRPingDelegate delegate;

    public PingRunnable(
        TRFramework framework,
        TRError error,
        JSONObject json,
        long latency,
        TRFramework.TRPingDelegate delegate) {
        this.framework = framework;
        this.error = error;
        this.json = json;
        this.latency = latency;
        this.delegate = delegate;
    }

    @Override
    public final void run() {
        TRFramework.bluetoothStateManager(framework, error, json, latency, delegate);
    }
}

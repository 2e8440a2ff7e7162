/*
 * Runnable that, when run, passes its stored error and delegate to the framework's deliverError,
 * so that delivery can be queued on whichever thread runs it.
 */
package com.brivono.fs.trframework;

public final class ErrorMainThreadRunnable
    implements Runnable {
    public final TRFramework framework;
    public final TRError error;
    public final TRFramework.TRErrorDelegate delegate;

    public ErrorMainThreadRunnable(
        TRFramework framework,
        TRError error,
        TRFramework.TRErrorDelegate delegate) {
        this.framework = framework;
        this.error = error;
        this.delegate = delegate;
    }

    @Override
    public final void run() {
        framework.deliverError(error, delegate);
    }
}

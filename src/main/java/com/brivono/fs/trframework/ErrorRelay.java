/*
 * Forwards the outcome of a broker command to a ResponseHandler2, either as a direct response or
 * as an error built from a failed command state.
 */
package com.brivono.fs.trframework;

public final class ErrorRelay implements ResponseHandler2, CommandListener2 {

    @Override
    public final void failWith(TRBroker broker, CommandState state) {
        ResponseHandler2 delegate = this.delegate;
        TRBroker.finish(state);
        TRBroker.dispatch(delegate, TRError.fromState(state), state);
    }

    @Override
    public final void onResponse(TRError error, CommandState state) {
        // Both branches behave the same, so kind does not change forwarding; an exception from the
        // delegate is caught and does not reach the caller.
        switch(kind) {
            case 0: {
                ResponseHandler2 delegate = this.delegate;
                try {
                    delegate.onResponse(error, state);
                } catch(Exception exception) {
                    int level = ScannerLog.logId;
                    synchronized(ScannerLog.class) { }
                }
                return;
            }
            default: {
                ResponseHandler2 delegate = this.delegate;
                try {
                    delegate.onResponse(error, state);
                } catch(Exception exception) {
                    int level = ScannerLog.logId;
                    synchronized(ScannerLog.class) { }
                }
                return;
            }
        }
    }

    public final ResponseHandler2 delegate;
    public final int kind;

    public ErrorRelay(ResponseHandler2 delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }
}

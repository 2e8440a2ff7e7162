/*
 * Runnable whose action depends on the kind given at construction: kind 0 stops a DeviceScanner,
 * kind 1 fires a DelayedTimer, and any other kind passes the target runnable to
 * ResponseParser.dispatch.
 */
package com.brivono.fs.trframework;

import worker.ResponseParser;

public final class TaskRunnable implements Runnable {

    public final int kind;
    public final Object target;

    @Override
    public void run() {

        switch (kind) {
            case 0:
                ((DeviceScanner) target).stopScanning();
                break;
            case 1:
                DelayedTimer timer = ((DelayedTimer) target);
                try {
                    try { //try to catch any exceptions from the user callback.
                        UUTimer$TimerDelegate delegate = timer.delegate;
                        if (delegate != null) {
                            delegate.onTimer(timer, timer.owner);
                        }
                    } catch (Exception ex) {
                        int level = ScannerLog.logLevel;
                        synchronized (ScannerLog.class) {}
                    } finally {
                        // The finally block cancels one-shot timers even when the delegate throws.
                        if (!timer.repeating) {
                            timer.cancel();
                        }
                    }
                    // Repeating timers are scheduled again after each firing; one-shot timers,
                    // already cancelled, then go through removeScheduled.
                    if (timer.repeating) {
                        timer.schedule(); //repeating. reschedule immediately.
                    } else {
                        timer.removeScheduled();
                    }
                } catch (Exception ex) {
                    int level = ScannerLog.logLevel;
                    synchronized (ScannerLog.class) {}
                }
                break;
            default:
                ResponseParser.dispatch((Runnable) target);
                break;
        }

    }


    public TaskRunnable(Object target, int kind) {

        this.kind = kind;
        this.target = target;
    }
}

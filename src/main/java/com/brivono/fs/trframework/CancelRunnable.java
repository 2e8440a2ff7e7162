/*
 * Serves as both a device delegate and a timer delegate, with the kind chosen at construction.
 * When its timer fires, it ends the framework's current operation with error code 39476. The
 * device callback only reads the scanner log level, whatever the kind.
 */
package com.brivono.fs.trframework;

public final class CancelRunnable implements TRFramework.TRDeviceDelegate, UUTimer$TimerDelegate {

    public final int kind;
    public final TRFramework trFramework;

    /*
     *
     *  ############################### TRDeviceDelegate Impl ###########################
     *
     */

    @Override
    public void onComplete(TRDevice trDevice) {

        switch (kind) {
            case 0: {
                int level = ScannerLog.logLevel;
                break;
            }
            default: {
                int level = ScannerLog.logLevel;
                break;
            }
        }

    }


    /*
    *
    *  ############################### TimerDelegate Impl ###########################
    *
    */
    @Override
    public void onTimer(DelayedTimer timer, Object userData) {
        trFramework.completeWithError(39476);
    }


    public CancelRunnable(TRFramework trFramework, int kind) {

        this.kind = kind;
        this.trFramework = trFramework;
    }
}

/*
 * Holds a static log level fixed at 0 and constructs a HandlerThreadWorker named UULog when the
 * class loads.
 */
package com.brivono.fs.trframework;

public abstract class ScannerLog {

    public static final int logLevel;

    static {
        logLevel = 0;
        new HandlerThreadWorker("UULog");
    }
}

/*
 * Holds a fixed log level of 0 and creates an AppLog handler worker when the class loads.
 */
package com.brivono.fs.trframework;

public abstract class LogConstants {
    public static final int LOG_LEVEL;

    static {
        LOG_LEVEL = 0;
        new HandlerThreadWorker("AppLog");
    }
}

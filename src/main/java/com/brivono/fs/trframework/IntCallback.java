/*
 * Callback for a single integer result.
 */
package com.brivono.fs.trframework;

public interface IntCallback {
    void onResult(int value);

    static void deliver(IntCallback cb, int value) {
        try {
            // deliver catches any Exception the callback throws, so it does not reach the caller.
            cb.onResult(value);
        } catch (Exception e) {
            int level = ScannerLog.level;
            synchronized (ScannerLog.class) {
            }
        }
    }
}

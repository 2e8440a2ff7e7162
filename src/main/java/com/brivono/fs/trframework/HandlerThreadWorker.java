/*
 * Starts a named background thread as soon as it is constructed and exposes a Handler that posts
 * work to that thread's looper.
 */
package com.brivono.fs.trframework;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class HandlerThreadWorker extends HandlerThread {
    public static String TAG = HandlerThreadWorker.class.getName();
    public Handler handler;

    public HandlerThreadWorker(String name) {
        super(name);
        start();
        // getLooper waits until the started thread has prepared its looper; a null return leaves
        // handler null.
        Looper looper = getLooper();
        if (looper != null) {
            handler = new Handler(looper);
        }
    }
}

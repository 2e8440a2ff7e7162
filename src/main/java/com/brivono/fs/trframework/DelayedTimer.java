/*
 * Timers keyed by name, posted on one shared background handler thread. startTimer cancels any
 * timer already under that name and, for a positive delay, builds a new one whose register step
 * stores it in the static timers map and posts its task with postDelayed. cancel removes the
 * posted task, drops the task reference so later schedule calls post nothing, and takes the name
 * out of the map; cancelByName does the same after looking the name up. Every access to the map is
 * synchronized on the map itself.
 */
package com.brivono.fs.trframework;

import android.os.Handler;
import android.util.Log;

import java.util.HashMap;

public final class DelayedTimer {
    public static HandlerThreadWorker handlerHolder = new HandlerThreadWorker("UUTimer");

    public String name;
    public long delayMillis;
    public boolean repeating;

    public TaskRunnable task;

    public UUTimer$TimerDelegate delegate;
    /**
     * Holds at most one timer per name, since put replaces any earlier entry under the same name.
     */
    public static final HashMap<String, DelayedTimer> timers = new HashMap<String, DelayedTimer>();

    public DelayedTimer(String name, long delayMillis, boolean repeating, Object owner, UUTimer$TimerDelegate delegate) {
        this.name = name;
        this.delayMillis = delayMillis;
        this.repeating = repeating;
        this.owner = owner;
        this.delegate = delegate;
        // The task is built once here; after cancel sets it to null this timer can no longer be
        // posted.
        this.task = new TaskRunnable(this, 1);
    }

    public final void register() {
        try {
            synchronized (timers) {
                timers.put(name, this);
            }
        } catch (Exception e) {
            int level = ScannerLog.level;
            synchronized (ScannerLog.class) {
            }
        }
        schedule();
    }

    public final void schedule() {
        try {
            if (task != null) {
                System.currentTimeMillis();
                Handler handler = handlerHolder.handler;
                // If the worker thread has no handler yet, the post is only logged, so the timer
                // never fires.
                if (handler != null) {
                    handler.postDelayed(task, delayMillis);
                } else {
                    Log.d(HandlerThreadWorker.LOG_TAG, "Handler is null! unable to post!");
                }
            }
        } catch (Exception e) {
            int level = ScannerLog.level;
            synchronized (ScannerLog.class) {
            }
        }
    }

    public final void removeScheduled() {
        try {
            TaskRunnable pending = task;
            if (pending != null) {
                Handler handler = handlerHolder.handler;
                if (handler != null) {
                    handler.removeCallbacks(pending);
                } else {
                    Log.d(HandlerThreadWorker.LOG_TAG, "Handler is null! unable to remove runnable!");
                }
            }
        } catch (Exception e) {
            int level = ScannerLog.level;
            synchronized (ScannerLog.class) {
            }
        }
    }

    public final void cancel() {
        // The posted runnable has to be removed while the reference is still held, because
        // removeCallbacks matches that same object.
        removeScheduled();
        task = null;
        try {
            synchronized (timers) {
                timers.remove(name);
            }
        } catch (Exception e) {
            int level = ScannerLog.level;
            synchronized (ScannerLog.class) {
            }
        }
    }

    public static void cancelByName(String name) {
        DelayedTimer target = findTimer(name);
        if (target != null) {
            target.cancel();
        }
    }

    public Object owner;

    public static void startTimer(String name, long delayMillis, Object owner, UUTimer$TimerDelegate delegate) {
        cancelByName(name);
        // A delay of zero or less only cancels the existing timer and starts nothing.
        if (delayMillis > 0) {
            DelayedTimer t = new DelayedTimer(name, delayMillis, false, owner, delegate);
            t.register();
        }
    }

    public static DelayedTimer findTimer(String name) {
        DelayedTimer found = null;
        synchronized (timers) {
            found = timers.get(name);
        }
        return found;
    }
}

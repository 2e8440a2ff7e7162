/*
 * Keeps a lazily created first-in, first-out queue of task listeners, guarded by one lock, and
 * runs each queued listener once when a task finishes. addListener and addPlayListener put entries
 * on the same deque. notifyGmsListeners and notifyPlayListeners empty it, casting each entry to
 * the type their task kind expects. The draining flag means only one drain runs at a time: a
 * notify call made during a drain returns at once, and the running drain also delivers listeners
 * queued in the meantime.
 */
package app.tasks;

import com.google.android.gms.tasks.Task;

import java.util.ArrayDeque;

import playtasks.PlayListener;
import playtasks.PlayListenerHolder;

public final class ListenerQueue {
    public final Object lock;
    public ArrayDeque listeners;
    /**
     * True while a notify loop is emptying the queue. It is read and written only under lock, so
     * at most one thread drains at a time.
     */
    public boolean draining;

    /**
     * Both branches create a fresh lock, so the value of i does not change the resulting state.
     */
    public ListenerQueue(int i) {
        switch (i) {
            default:
                this.lock = new Object();
                break;
            case 1:
                this.lock = new Object();
        }
    }

    public final void addListener(TaskListener listener) {
        synchronized (this.lock) {
            if (this.listeners == null) {
                this.listeners = new ArrayDeque();
            }

            this.listeners.add(listener);
        }
    }

    public final void notifyGmsListeners(Task task) {
        TaskListener listener;
        synchronized (this.lock) {
            // Nothing has ever been added, or another thread is already draining and will reach
            // any listener queued before it finds the deque empty.
            if (this.listeners == null || this.draining) {
                return;
            }

            this.draining = true;
        }

        while (true) {
            synchronized (this.lock) {
                listener = (TaskListener) this.listeners.poll();
                if (listener == null) {
                    // The flag is cleared in the same locked block that saw the deque empty. A
                    // listener added after this point waits for the next notify call.
                    this.draining = false;
                    return;
                }
            }

            // The listener is called outside the lock, so other threads can enqueue while it runs.
            // It has already been polled, so it is never called twice for one add.
            listener.onComplete(task);
        }
    }

    public final void notifyPlayListeners(com.google.android.play.core.tasks.Task task) {
        PlayListener listener;
        synchronized (this.lock) {
            if (this.listeners == null || this.draining) {
                return;
            }

            this.draining = true;
        }

        while (true) {
            synchronized (this.lock) {
                listener = (PlayListener) this.listeners.poll();
                if (listener == null) {
                    this.draining = false;
                    return;
                }
            }

            ((PlayListenerHolder) listener).complete(task);
        }
    }

    public final void addPlayListener(PlayListener listener) {
        synchronized (this.lock) {
            if (this.listeners == null) {
                this.listeners = new ArrayDeque();
            }

            this.listeners.add(listener);
        }
    }
}

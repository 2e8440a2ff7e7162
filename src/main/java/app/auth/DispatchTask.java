/*
 * Casts target to the type its kind expects, so a task built with a mismatched pair fails with
 * ClassCastException only when run. Kinds 0 to 4 each run one fixed job on their target, and any
 * other kind purges expired entries from a TimeoutQueue.
 */
package app.auth;

import com.swmansion.reanimated.Scheduler;

import groovyjarjarantlr4.v4.gui.TreeViewer;

import java.util.Iterator;

import org.apache.commons.lang3.concurrent.TimedSemaphore;

import timeout.TimeoutEntry;
import timeout.TimeoutQueue;
import dialog.DialogHolder;

/**
 * Runs one of several small deferred jobs; {@code kind} selects the job and
 * {@code target} is the object it works on.
 */
public final class DispatchTask implements Runnable {
    public final Object target;
    public final int kind;

    public DispatchTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                CardTransfer tr = (CardTransfer) target;
                // Resends only while the transfer is in state 2, reusing the text that sendRequest
                // stored.
                if (tr.state == 2) {
                    tr.sendRequest(tr.finalData);
                }
                break;
            }
            case 1: {
                ((VcardDatabase) target).checkSecurity();
                break;
            }
            case 2: {
                Scheduler sched = (Scheduler) target;
                if (sched.b.get()) {
                    sched.triggerUI();
                }
                break;
            }
            case 3: {
                DialogHolder holder = (DialogHolder) target;
                holder.result = TreeViewer.showInDialog(holder.owner);
                break;
            }
            case 4: {
                TimedSemaphore sem = (TimedSemaphore) target;
                // All four writes and notifyAll happen while holding sem's monitor, which
                // notifyAll requires, so threads waiting on sem see the new values when they wake.
                synchronized (sem) {
                    sem.j = sem.i;
                    sem.f += sem.j;
                    sem.g++;
                    sem.i = 0;
                    sem.notifyAll();
                }
                break;
            }
            // Any kind other than 0 to 4, including negative values, lands here.
            default: {
                TimeoutQueue timeouts = (TimeoutQueue) target;
                if (!timeouts.pending.isEmpty()) {
                    long now = System.nanoTime();
                    // Entries are ordered by deadline; stop at the first one still alive.
                    Iterator<TimeoutEntry> it = timeouts.pending.iterator();
                    while (it.hasNext()) {
                        TimeoutEntry entry = it.next();
                        // An entry whose deadline equals now counts as expired.
                        if (entry.deadline <= now) {
                            // lookup loses the entry only if pending actually held it and removed
                            // it.
                            if (timeouts.pending.remove(entry)) {
                                timeouts.lookup.remove(entry);
                            }
                        } else {
                            break;
                        }
                    }
                }
                break;
            }
          }
        }

}

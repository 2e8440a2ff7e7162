/*
 * Runs one lifecycle callback on an activity's lifecycle fragment and, when the activity stops,
 * calls onStopped on each TaskListener that is still reachable. It then forgets all of them.
 * Listeners are held only through WeakReferences, so collected ones are skipped. forActivity
 * returns the callback already registered under TaskOnStopCallback, and creates one only when none
 * is found; the constructor registers itself.
 */
package app.tasks;

import android.app.Activity;

import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.common.api.internal.LifecycleFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class TaskStopCallback extends LifecycleCallback {
  public final ArrayList listeners = new ArrayList();

  public TaskStopCallback(LifecycleFragment lifecycleFragment) {
    super(lifecycleFragment);
    this.mLifecycleFragment.addCallback("TaskOnStopCallback", this);
  }

  public static TaskStopCallback forActivity(Activity activity) {
    LifecycleFragment fragment = LifecycleCallback.getFragment(activity);
    TaskStopCallback callback =
        (TaskStopCallback) fragment.getCallbackOrNull("TaskOnStopCallback", TaskStopCallback.class);
    return callback == null ? new TaskStopCallback(fragment) : callback;
  }

  @Override
  public final void onStop() {
    synchronized (this.listeners) {
      Iterator listenersIterator = this.listeners.iterator();
      while (listenersIterator.hasNext()) {
        WeakReference listenerRef = (WeakReference) listenersIterator.next();
        TaskListener listener = (TaskListener) listenerRef.get();
        if (listener != null) {
          listener.onStopped();
        }
      }
      // Clearing after notifying gives each registration at most one onStopped call.
      this.listeners.clear();
    }
  }

  public final void addListener(TaskListener listener) {
    synchronized (this.listeners) {
      this.listeners.add(new WeakReference(listener));
    }
  }
}

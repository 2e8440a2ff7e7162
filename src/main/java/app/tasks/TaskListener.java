package app.tasks;

import com.google.android.gms.tasks.Task;

/**
 * Told of a task's completion and, separately, of the owning activity stopping.
 */
public interface TaskListener {
  public void onComplete(Task task);

  // Callback happens when the associated activity is stopped.
  public void onStopped();
}

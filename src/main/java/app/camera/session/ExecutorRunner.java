/*
 * Running posts a new m2_2, built from this runner with 2, onto the stored executor. The scheduled
 * flag starts false and is not changed here.
 */
package app.camera.session;

import androidx.appcompat.widget.m2_2;

import java.util.concurrent.Executor;

public final class ExecutorRunner implements Runnable {
   public boolean scheduled;
   public final ConnectionMonitor owner;
   public Executor executor;

   public ExecutorRunner(ConnectionMonitor owner, Executor executor) {
      this.owner = owner;
      this.scheduled = false;
      this.executor = executor;
   }

   public void run() {
      this.executor.execute(new m2_2(this, 2));
   }
}

/*
 * Maps session processor capture events onto the callbacks of one CaptureConfig. A failure posts
 * CaptureCallbackRunnable mode 1 and a completed sequence posts mode 0 to the host's executor, so
 * the callbacks run there and not on the caller's thread. Started, process-started and aborted
 * events post nothing. The sequence id is ignored, so every event goes to the single stored
 * config.
 */
package app.camera.session;

import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.SessionProcessor;

import java.util.concurrent.Executor;

public final class SessionCaptureCallback implements SessionProcessor.CaptureCallback {
   public final CaptureProcessorHost owner;
   public final CaptureConfig captureConfig;

   public SessionCaptureCallback(CaptureProcessorHost owner, CaptureConfig captureConfig) {
      this.owner = owner;
      this.captureConfig = captureConfig;
   }

   public void onCaptureFailed(int captureSequenceId) {
      Executor executor = this.owner.executor;
      CaptureConfig config = this.captureConfig;
      executor.execute(new CaptureCallbackRunnable(this, config, 1));
   }

   public void onCaptureProcessStarted(int captureSequenceId) {
   }

   public void onCaptureSequenceAborted(int captureSequenceId) {
   }

   public void onCaptureSequenceCompleted(int captureSequenceId) {
      Executor executor = this.owner.executor;
      CaptureConfig config = this.captureConfig;
      executor.execute(new CaptureCallbackRunnable(this, config, 0));
   }

   public void onCaptureStarted(int captureSequenceId, long timestamp) {
   }
}

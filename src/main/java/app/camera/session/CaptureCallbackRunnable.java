/*
 * Runs on the host's executor after a session capture callback. Mode 0 gives every camera capture
 * callback in the config an empty completed result, and any other mode reports a failure with
 * reason ERROR. Both paths then clear the host's captureInProgress flag.
 */
package app.camera.session;

import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureFailure;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.CaptureConfig;

public final class CaptureCallbackRunnable implements Runnable {
   public final int mode;
   public final SessionCaptureCallback owner;
   public final CaptureConfig config;

   public CaptureCallbackRunnable(SessionCaptureCallback owner, CaptureConfig config, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.config = config;
   }

   public void run() {
      switch (this.mode) {
         case 0: {
            SessionCaptureCallback callbackOwner = this.owner;
            CaptureConfig captureConfig = this.config;

            for (CameraCaptureCallback callback : captureConfig.getCameraCaptureCallbacks()) {
               callback.onCaptureCompleted(new CameraCaptureResult.EmptyCameraCaptureResult());
            }

            // The flag is cleared only after every callback has returned, so a callback that
            // throws leaves it set.
            callbackOwner.owner.captureInProgress = false;
            break;
         }
         default: {
            SessionCaptureCallback callbackOwner = this.owner;
            CaptureConfig captureConfig = this.config;

            for (CameraCaptureCallback callback : captureConfig.getCameraCaptureCallbacks()) {
               callback.onCaptureFailed(new CameraCaptureFailure(CameraCaptureFailure.Reason.ERROR));
            }

            callbackOwner.owner.captureInProgress = false;
         }
      }

   }
}

/*
 * Notifies each callback in the owner's list: kind 0 sends an empty completed result and any other
 * kind sends an ERROR failure. Unlike CaptureCallbackRunnable, it changes no in-progress flag.
 */
package app.camera.session;

import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureFailure;
import androidx.camera.core.impl.CameraCaptureResult;

import java.util.List;

public final class CaptureCallbacksRunnable implements Runnable {
   public final int kind;
   public final CaptureCallbackHolder owner;

   public CaptureCallbacksRunnable(CaptureCallbackHolder owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   public void run() {
      switch (this.kind) {
         case 0:
            // The cast assumes the list holds only CameraCaptureCallback elements, and any other
            // element throws ClassCastException during the loop.
            for (CameraCaptureCallback callback : (List<CameraCaptureCallback>)this.owner.callbacks) {
               callback.onCaptureCompleted(CameraCaptureResult.EmptyCameraCaptureResult.create());
            }
            break;
         default:
            for (CameraCaptureCallback callback : (List<CameraCaptureCallback>)this.owner.callbacks) {
               callback.onCaptureFailed(new CameraCaptureFailure(CameraCaptureFailure.Reason.ERROR));
            }
      }

   }
}

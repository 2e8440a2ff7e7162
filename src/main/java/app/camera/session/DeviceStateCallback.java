/*
 * Handles camera device state changes in one of three ways, set by kind. Kind 0 forwards each
 * event to a list of callbacks. Kind 1 treats the delegate as an f_2 session registry: it closes
 * the tracked sessions on close, disconnect or error, and on the last two first hands the sessions
 * to the registry's executor. Any other kind updates the b_2 delegate's device field l and calls
 * its helpers.
 */
package app.camera.session;

import android.hardware.camera2.CameraDevice;
import android.util.Log;

import androidx.appcompat.widget.m2_2;
import androidx.camera.camera2.internal.SynchronizedCaptureSession;
import androidx.camera.camera2.internal.f_2;

import com.google.android.cameraview.b_2;
import com.google.android.cameraview.c_2;

import util.StringBuilderUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class DeviceStateCallback extends CameraDevice.StateCallback {
   public static final int DEFAULT_KIND = 0;
   public final int kind;
   public final Object delegate;

   public DeviceStateCallback(Object delegate, int kind) {
      this.kind = kind;
      this.delegate = delegate;
   }

   /**
    * Copies the given callbacks into a new list and skips ProxyStateCallback instances, so this
    * fan-out never calls those.
    */
   public DeviceStateCallback(List callbacks) {
      this.kind = 0;
      this.delegate = new ArrayList();

      for (CameraDevice.StateCallback callback : (List<CameraDevice.StateCallback>)callbacks) {
         if (!(callback instanceof ProxyStateCallback)) {
            ((List)this.delegate).add(callback);
         }
      }

   }

   /**
    * Takes the session snapshot and clears the three collections under the lock on b. finishClose
    * then runs after the lock is released, so it is never called while that lock is held.
    */
   public void finishAllSessions() {
      List sessions;
      synchronized (((f_2)this.delegate).b) {
         sessions = ((f_2)this.delegate).b();
         ((f_2)this.delegate).e.clear();
         ((f_2)this.delegate).c.clear();
         ((f_2)this.delegate).d.clear();
      }

      for (SynchronizedCaptureSession session : (List<SynchronizedCaptureSession>)sessions) {
         session.finishClose();
      }

   }

   public void notifySessionsToExecutor() {
      // A LinkedHashSet drops sessions that appear in both e and c, keeping the first order seen.
      Set sessions = new LinkedHashSet();
      synchronized (((f_2)this.delegate).b) {
         sessions.addAll(((f_2)this.delegate).e);
         sessions.addAll(((f_2)this.delegate).c);
      }

      ((f_2)this.delegate).a.execute(new m2_2(sessions, 4));
   }

   @Override
   public void onClosed(CameraDevice device) {
      switch (this.kind) {
         case 0:
            for (CameraDevice.StateCallback callback : (List<CameraDevice.StateCallback>)this.delegate) {
               callback.onClosed(device);
            }
            break;
         case 1:
            this.finishAllSessions();
            break;
         default:
            b_2 camera = (b_2)this.delegate;
            ((c_2)camera.a_3).a();
      }

   }

   @Override
   public void onDisconnected(CameraDevice device) {
      switch (this.kind) {
         case 0:
            for (CameraDevice.StateCallback callback : (List<CameraDevice.StateCallback>)this.delegate) {
               callback.onDisconnected(device);
            }
            break;
         case 1:
            // This must come before finishAllSessions, which clears e and c; in the other order an
            // empty set would be posted.
            this.notifySessionsToExecutor();
            this.finishAllSessions();
            break;
         default:
            b_2 camera = (b_2)this.delegate;
            camera.l = null;
      }

   }

   @Override
   public void onError(CameraDevice device, int error) {
      switch (this.kind) {
         case 0:
            for (CameraDevice.StateCallback callback : (List<CameraDevice.StateCallback>)this.delegate) {
               callback.onError(device, error);
            }
            break;
         case 1:
            this.notifySessionsToExecutor();
            this.finishAllSessions();
            break;
         default:
            Log.e("Camera2", StringBuilderUtils.newBuilder("onError: ").append(device.getId()).append(" (").append(error).append(")").toString());
            b_2 camera = (b_2)this.delegate;
            camera.l = null;
      }

   }

   @Override
   public void onOpened(CameraDevice device) {
      switch (this.kind) {
         case 0:
            for (CameraDevice.StateCallback callback : (List<CameraDevice.StateCallback>)this.delegate) {
               callback.onOpened(device);
            }
            break;
         case 1:
            // Kind 1 does nothing when the device opens.
            break;
         default:
            b_2 camera = (b_2)this.delegate;
            // The device is stored before a_3.b() and c0() run, so both see it in l.
            camera.l = device;
            ((c_2)camera.a_3).b();
            ((b_2)this.delegate).c0();
      }

   }
}

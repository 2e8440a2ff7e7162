/*
 * Packs up to three captured objects and a kind tag into one class that serves several callback
 * interfaces. Each method casts the fields to the types its entry point expects, so the
 * constructor's argument order must match the method that will be called. The paths here choose
 * between a config read and an audit-log read, build a firmware flash queue once the broker config
 * is known, cancel a named timer when a connect attempt ends, report an RTC update result, and
 * finish a secondary open or forward a device error.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.UUID;

import ble.ScanStatus;

public final class DelegateAdapter implements ResponseHandler2, CommandStarter, DeviceErrorCallback, BrokerResultListener, ConnectionCallback {
   public final int kind;
   public final Object first;
   public final Object second;
   public final Object third;

   /**
    * Field meaning depends on kind and on which interface method runs; e.g. kind 5 in
    * onBrokerResult expects framework, error delegate and flash request.
    */
   public DelegateAdapter(Object first, Object second, Object third, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
   }

   @Override
   public final void execute2(BrokerClient client, IntCallback callback) {
      OperationConfig operationConfig = (OperationConfig) this.first;
      TRBrokerConfig[] configs = (TRBrokerConfig[]) this.second;
      TotalAuditLogListener listener = (TotalAuditLogListener) this.third;
      UUID uuid = BrokerClient.SERVICE_UUID;
      // When the request asks for config, the config read runs with callbacks that carry the
      // audit-log listener; otherwise audit logs are read directly with Integer.MAX_VALUE and 0 as
      // the first two arguments, finishing through a kind 1 CallbackAdapter.
      if (operationConfig.request.shouldReadConfig) {
         client.readConfig(new ConfigCallbacks(configs, client, listener, callback));
      } else {
         client.readAuditLogs(Integer.MAX_VALUE, 0, new AuditLogCallback(listener, 0), new CallbackAdapter(callback, 1));
      }

   }

   @Override
   public final void onBrokerResult(TRBrokerConfig config, TRError error, DKTracking tracking) {
      switch (this.kind) {
         // Kind 5 is the flash path: the fields are framework, error delegate, then request,
         // unlike the default order.
         case 5: {
            TRFramework framework = (TRFramework) this.first;
            TRDeviceFlashRequest request = (TRDeviceFlashRequest) this.third;
            TRFramework.TRErrorDelegate delegate = (TRFramework.TRErrorDelegate) this.second;
            Objects.requireNonNull(framework);
            if (error == null && config != null) {
               // The queue is rebuilt from scratch: image i is queued only when imagesToFlash
               // holds true at index i, so a null or false entry skips it.
               request.flashQueue.clear();
               ArrayList images = request.firmwareSet.getImages();
               for (int i = 0; i < images.size(); i++) {
                  Boolean selected = (Boolean) request.imagesToFlash.get(i);
                  if (selected != null && selected) {
                     request.flashQueue.add(images.get(i));
                  }
               }

               // Order only matters when two or more images are queued.
               if (request.flashQueue.size() > 1) {
                  TRFirmwareSet firmwareSet = request.firmwareSet;
                  Objects.requireNonNull(firmwareSet);
                  // reverse the order only if every installed component is newer than its image
                  boolean allNewer = true;
                  for (TRComponentVersion version : (ArrayList<TRComponentVersion>) config.componentVersions) {
                     for (TRFirmwareImage image : (ArrayList<TRFirmwareImage>) firmwareSet.firmwareImages) {
                        if (version.getComponentIndex() == image.version.getComponentIndex()) {
                           TRComponentVersion imageVersion = image.version;
                           boolean newer;
                           if (imageVersion != null) {
                              // Major is compared first, then minor: installed 3.1 against image
                              // 3.0 is newer, 3.1 against 3.1 is not, and an image with no version
                              // counts as not newer.
                              newer = version.major > imageVersion.major
                                      || version.major == imageVersion.major && version.minor > imageVersion.minor;
                           } else {
                              newer = false;
                           }
                           // Components with no matching image leave allNewer untouched, so if
                           // nothing matches at all the queue is still reversed.
                           allNewer &= newer;
                        }
                     }
                  }

                  if (allNewer) {
                     Collections.reverse(request.flashQueue);
                  }
               }

               ArrayList queue = request.flashQueue;
               queue.size();
               int flag = ScannerLog.LOG_FLAG;
               for (int index = 0; index < queue.size(); index++) {
                  ((TRFirmwareImage) queue.get(index)).describe();
                  int itemFlag = ScannerLog.LOG_FLAG;
               }

               // Progress entries are recreated one per queued image, in the final queue order.
               request.imageProgress.clear();
               for (TRFirmwareImage image : (ArrayList<TRFirmwareImage>) queue) {
                  TRFlashImageProgress progress = new TRFlashImageProgress(image);
                  request.imageProgress.add(progress);
               }
            }

            // The delegate hears the incoming error in every case; with no error and no config it
            // is called with null.
            TRFramework.TRErrorDelegate.safeInvoke(delegate, error);
            return;
         }
         default: {
            // Default kind is the install path; the device's tracked operation is released first,
            // whatever the outcome.
            TRFramework framework = (TRFramework) this.first;
            TRDeviceInstallRequest request = (TRDeviceInstallRequest) this.second;
            TRFramework.TRErrorDelegate delegate = (TRFramework.TRErrorDelegate) this.third;
            framework.operationTracker.release(request.device);
            if (error == null && config != null) {
               FirmwareSummaryHelper.summarize(config);
               throw null;
            }

            // When an error or no config arrives, that config (possibly null) is stored on the
            // request before the delegate hears the error.
            request.brokerConfig = config;
            TRFramework.TRErrorDelegate.safeInvoke(delegate, error);
            return;
         }
      }

   }

   @Override
   public final void onConnectResult(BrokerDevice device, ScanStatus status) {
      BleSession session = (BleSession) this.first;
      String timerName = (String) this.second;
      ConnectionCallback callback = (ConnectionCallback) this.third;
      Objects.requireNonNull(session);
      Objects.toString(device);
      Objects.toString(status);
      // Cancelling the timer named by the second field before forwarding keeps it from firing
      // after the result has been passed on.
      DelayedTimer.cancelByName(timerName);
      callback.onConnectResult(device, status);
   }

   @Override
   public final void onDeviceError(TRDevice device, TRError error) {
      TRFramework framework = (TRFramework) this.first;
      DKRemoteUpdateRtcRequest request = (DKRemoteUpdateRtcRequest) this.second;
      TRFramework.DKUpdateRtcCompleteDelegate delegate = (TRFramework.DKUpdateRtcCompleteDelegate) this.third;
      Objects.requireNonNull(framework);
      // The request, device and error are bundled into one response and handed to the main-thread
      // helper; the tracker's releaseAll runs after that.
      TRFramework.DKUpdateRtcCompleteDelegate.safeInvokeOnMainThread(delegate, new DKRemoteUpdateRtcResponse(request, device, error));
      framework.operationTracker.releaseAll();
   }

   @Override
   public final void onResponse(TRError error, CommandState state) {
      switch (this.kind) {
         case 1: {
            // Kind 1 finishes a secondary open with config slot 0, which stays null if no config
            // was stored; an exception from that call is caught so it does not propagate.
            ConfigCallbacks callbacks = (ConfigCallbacks) this.first;
            OperationConfig operationConfig = (OperationConfig) this.second;
            TRBrokerConfig[] configs = (TRBrokerConfig[]) this.third;
            UUID uuid = BrokerClient.SERVICE_UUID;
            TRDevice device = operationConfig.device;
            TRBrokerConfig config = configs[0];
            try {
               callbacks.finishSecondaryOpen(error, config, null, null);
            } catch (Exception ex) {
               int flag = ScannerLog.LOG_FLAG;
               synchronized (ScannerLog.class) {
               }
            }
            return;
         }
         default:
            // Any other kind forwards the device error through BrokerClient, with the fields taken
            // as callback, device and error.
            BrokerClient.notifyDeviceError((DeviceErrorCallback) this.first, (TRDevice) this.second, (TRError) this.third);
      }
   }
}

/*
 * Another callback class that uses a kind tag and three captured objects, cast per entry point.
 * Its paths attach a client to a scan session and start the requested operation, post a device
 * notice to the main thread, finish a firmware flash, store a credential after a primary open, and
 * chain a config read whose result lands in a shared one-slot array.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import util.ResponseParser;

public final class DelegateWrapper implements ReadyCallback, IntCallback, ResponseHandler, TRFramework.DKPrimaryOpenDelegate, BrokerResultListener {
   public final int kind;
   public final Object first;
   public final Object third;
   public final Object second;

   public DelegateWrapper(Object first, Object second, Object third, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
   }

   /**
    * Kind 1 constructor; the client goes into third and the config into second, matching the casts
    * in handleResponse.
    */
   public DelegateWrapper(BaseScanSession scanSession, BrokerClient client, OperationConfig operationConfig) {
      this.kind = 1;
      this.first = scanSession;
      this.third = client;
      this.second = operationConfig;
   }

   @Override
   public final void handleResponse(BrokerClient client) {
      switch (this.kind) {
         case 1: {
            BaseScanSession scanSession = (BaseScanSession) this.first;
            BrokerClient attachedClient = (BrokerClient) this.third;
            OperationConfig operationConfig = (OperationConfig) this.second;
            UUID uuid = BrokerClient.SERVICE_UUID;
            // The captured client is attached to the session before the client passed in starts
            // the operation.
            scanSession.attach(attachedClient);
            client.performOperation(operationConfig.request);
            return;
         }
         default: {
            TRFramework framework = (TRFramework) this.first;
            TRFramework.TRDeviceDelegate delegate = (TRFramework.TRDeviceDelegate) this.second;
            TRDevice device = (TRDevice) this.third;
            Objects.requireNonNull(framework);
            // Other kinds post a kind 3 DelegateMainThreadRunnable instead of calling the delegate
            // on this thread.
            ResponseParser.postToMainThread(new DelegateMainThreadRunnable(delegate, device, 3));
            return;
         }
      }
   }

   @Override
   public final void onBrokerResult(TRBrokerConfig config, TRError error, DKTracking tracking) {
      TRFramework.TRErrorDelegate errorDelegate = (TRFramework.TRErrorDelegate) this.first;
      TRDeviceFlashRequest request = (TRDeviceFlashRequest) this.second;
      TRFramework.TRFlashProgressDelegate progressDelegate = (TRFramework.TRFlashProgressDelegate) this.third;
      // Checks run in order: a reported error wins, then cancellation, which is reported as a
      // user-cancelled error rather than success.
      if (error != null) {
         TRFramework.TRErrorDelegate.safeInvoke(errorDelegate, error);
      } else if (request.isCancelled()) {
         TRFramework.TRErrorDelegate.safeInvoke(errorDelegate, new TRError(TRFrameworkError.TRFrameworkErrorUserCancelled));
      } else {
         if (config != null) {
            new ArrayList<>();
            config.getFirmwareVersionSummary();
            throw null;
         }

         // With no error, no cancellation and no config, the request is marked Complete, progress
         // is pushed to the main thread, and the delegate then gets null.
         request.state = TRDeviceFlashRequest.State.Complete;
         TRFramework.TRFlashProgressDelegate.safeInvokeOnMainThread(progressDelegate, request);
         TRFramework.TRErrorDelegate.safeInvoke(errorDelegate, null);
      }

   }

   @Override
   public final void onComplete(DKPrimaryOpenResponse response) {
      DKOperationRequest request = (TRDeviceInstallRequest) this.first;
      NextGenCredentialRecord credential = (NextGenCredentialRecord) this.second;
      TRFramework.TRErrorDelegate delegate = (TRFramework.TRErrorDelegate) this.third;
      // The credential is stored on the device whatever the response's error, then that error,
      // possibly null, goes to the delegate.
      request.device.credential = credential;
      TRFramework.TRErrorDelegate.safeInvoke(delegate, response.error);
   }

   @Override
   public final void onResult(int result) {
      switch (this.kind) {
         case 2: {
            TRBrokerConfig[] configs = (TRBrokerConfig[]) this.first;
            TRBrokerConfig config = (TRBrokerConfig) this.second;
            IntCallback callback = (IntCallback) this.third;
            UUID uuid = BrokerClient.SERVICE_UUID;
            // Kind 2 fills slot 0 only on success, so a caller reading configs[0] after a 0 result
            // sees the new config.
            if (result == 0) {
               configs[0] = config;
            }

            IntCallback.deliver(callback, result);
            return;
         }
         default: {
            IntCallback callback = (IntCallback) this.first;
            BrokerClient client = (BrokerClient) this.second;
            TRBrokerConfig[] configs = (TRBrokerConfig[]) this.third;
            UUID uuid = BrokerClient.SERVICE_UUID;
            // Default kind: a failure ends early; on success a config read follows, finishing
            // through a kind 1 BrokerConfigCallback2 that shares the same array and callback.
            if (result != 0) {
               IntCallback.deliver(callback, result);
            } else {
               client.readConfig(new BrokerConfigCallback2(configs, callback, 1));
            }
            return;
         }
      }
   }
}

/*
 * Multi-purpose callback whose four stored objects are read differently by each interface method.
 * For audit log reads they are a config holder, a broker and listeners. For config reads, config
 * writes, secondary opens and installs they are the framework, a request, a delegate and a session
 * or device. The config read and write handlers release the device from the framework's queue. The
 * handlers deliver a response to the caller's delegate on the main thread, and all of them except
 * the install handler trigger a sync and let the queue process its next entry.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.UUID;

import app.auth.BluetoothSupport;
import dispatch.ResponseParser;
import util.TRByteUtils;

public final class ConfigCallbacks implements ByteResponseListener, BrokerConfigCallback, BrokerResultListener, ResponseHandler2, TRFramework.TRInstallCompletionDelegate {
   /**
    * What each field holds depends on the method called. The three constructors differ only in
    * parameter order, and each stores its arguments by name.
    */
   public final Object framework;
   public final Object request;
   public final Object device;
   public final Object delegate;

   public ConfigCallbacks(Object framework, Object request, Object delegate, Object device) {
      this.framework = framework;
      this.request = request;
      this.delegate = delegate;
      this.device = device;
   }

   @Override
   public final void onBrokerConfig(TRBrokerConfig config, int status) {
      TRBrokerConfig[] configs = (TRBrokerConfig[])this.framework;
      TRBroker broker = (TRBroker)this.request;
      TotalAuditLogListener listener = (TotalAuditLogListener)this.delegate;
      IntCallback callback = (IntCallback)this.device;
      UUID uuid = TRBroker.BROKER_UUID;
      if(status == 0) {
         configs[0] = config;
      }

      broker.runCommand(Integer.MAX_VALUE, 0, new AuditLogListenerWrapper(listener, 1), new CallbackAdapter(callback, 4));
   }

   /**
    * Builds the secondary open response for the session's device and posts it to the delegate,
    * then triggers a sync and advances the device queue.
    */
   public final void finishSecondaryOpen(TRError error, TRBrokerConfig config, DKTracking tracking, ArrayList list) {
      TRFramework framework = (TRFramework)this.framework;
      DKSecondaryOpenRequest request = (DKSecondaryOpenRequest)this.request;
      TRFramework.DKSecondaryOpenDelegate delegate = (TRFramework.DKSecondaryOpenDelegate)this.delegate;
      BrokerSessionConfig sessionConfig = (BrokerSessionConfig)this.device;
      TRDevice device = sessionConfig.device;
      DKSecondaryOpenResponse response = new DKSecondaryOpenResponse(request, device, error, config, tracking, list);
      ResponseParser.post(new DelegateMainThreadRunnable(delegate, response, 5));
      framework.triggerSync("TRSyncTriggerAfterSecondaryOpen");
      framework.deviceQueue.processNext();
   }

   @Override
   public final void onResponse(int status, byte[] response) {
      TRBroker broker = (TRBroker)this.framework;
      BrokerCommand command = (BrokerCommand)this.request;
      TRBrokerConfig config = (TRBrokerConfig)this.delegate;
      IntCallback callback = (IntCallback)this.device;
      UUID uuid = TRBroker.BROKER_UUID;
      if(status == 0 && response != null && response.length == command.responseLength) {
         // Bytes 2 to 7 hold a date and time, the year as an offset from 2000
         config.deviceTime = response.length >= 9
                 ? BluetoothSupport.dateToMillis(TRByteUtils.readUnsigned(response, 2) + 2000, TRByteUtils.readUnsigned(response, 3),
                 TRByteUtils.readUnsigned(response, 4), TRByteUtils.readUnsigned(response, 5), TRByteUtils.readUnsigned(response, 6),
                 TRByteUtils.readUnsigned(response, 7)) : 0L;
      }

      callback.onResult(status);
   }

   @Override
   public final void onResponse(TRError error, CommandState commandState) {
      TRFramework framework = (TRFramework)this.framework;
      BrokerSessionConfig brokerSession = (BrokerSessionConfig)this.device;
      DKWriteConfigRequest writeConfigRequest = (DKWriteConfigRequest)this.request;
      TRFramework.DKWriteConfigDelegate delegate = (TRFramework.DKWriteConfigDelegate)this.delegate;
      framework.deviceQueue.release(brokerSession.device);
      if(error == null) {
         TRBrokerValidation.validate(writeConfigRequest.getBrokerConfig());
         throw null;
      } else {
         // On error, the reported device comes from the command state when one exists and is null
         // otherwise; tracking is cleared when a state exists.
         TRDevice device = commandState != null ? commandState.sessionConfig.device : null;
         DKWriteConfigResponse response = new DKWriteConfigResponse(writeConfigRequest, device, error);
         if(commandState != null) {
            response.tracking = null;
         }

         TRFramework.DKWriteConfigDelegate.safeInvokeOnMainThread(delegate, response);
         framework.triggerSync("TRSyncTriggerAfterWriteBrokerConfig");
         framework.deviceQueue.processNext();
      }
   }

   @Override
   public final void onBrokerResult(TRBrokerConfig config, TRError error, DKTracking tracking) {
      TRFramework framework = (TRFramework)this.framework;
      DKOperationRequest request = (DKReadConfigRequest)this.request;
      BrokerSessionConfig sessionConfig = (BrokerSessionConfig)this.device;
      TRFramework.DKReadConfigDelegate delegate = (TRFramework.DKReadConfigDelegate)this.delegate;
      framework.deviceQueue.release(request.targetDevice);
      DKReadConfigResponse response = new DKReadConfigResponse(request, sessionConfig.device, error, config);
      response.tracking = tracking;
      TRFramework.DKReadConfigDelegate.safeInvokeOnMainThread(delegate, response);
      framework.triggerSync("TRSyncTriggerAfterReadBrokerConfig");
      framework.deviceQueue.processNext();
   }

   @Override
   public final void onInstallComplete(TRDeviceInstallRequest installRequest, TRError error) {
      TimeRange range = (TimeRange)this.request;
      TRFramework.TRInstallCompletionDelegate delegate = (TRFramework.TRInstallCompletionDelegate)this.delegate;
      TRDeviceInstallRequest request = (TRDeviceInstallRequest)this.device;
      range.markEnd(true);
      int level = ScannerLog.logLevel;
      TRFramework.TRInstallCompletionDelegate.safeInvokeOnMainThread(delegate, request, error);
   }

   public ConfigCallbacks(TRFramework framework, DKReadConfigRequest request, BrokerSessionConfig device, TRFramework.DKReadConfigDelegate delegate) {
      this.framework = framework;
      this.request = request;
      this.device = device;
      this.delegate = delegate;
   }

   public ConfigCallbacks(TRFramework framework, BrokerSessionConfig device, DKWriteConfigRequest request, TRFramework.DKWriteConfigDelegate delegate) {
      this.framework = framework;
      this.device = device;
      this.request = request;
      this.delegate = delegate;
   }
}

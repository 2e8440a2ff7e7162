/*
 * One class that serves many callback interfaces. The constructor fixes what first and second
 * hold, and for several interfaces so does kind. Each callback method casts the two stored objects
 * to the types it expects, so an instance must be built with objects that match the interface it
 * will be called through. The handlers abort, backread or complete broker operations, validate raw
 * message replies, deliver audit and config results, and forward timer and RTC events to framework
 * delegates.
 */
package com.brivono.fs.trframework;

import java.util.HashMap;
import java.util.UUID;

import dispatch.ResponseParser;

public final class CallbackDispatcher implements ResponseHandler2, IntCallback, CommandStarter, BrokerConfigCallback, ByteReadCallback, TRFramework.DKUpdateRtcCompleteDelegate, UUTimer$TimerDelegate, CompletionCallback {
   /**
    * Selects the branch in onResult, onResponse and onComplete; any value without its own case
    * falls to the default branch.
    */
   public final int kind;
   public final Object first;
   public final Object second;

   public CallbackDispatcher(Object first, Object second, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   /**
    * Sends an error with no response bytes to onComplete; any exception thrown there is caught and
    * not rethrown.
    */
   public static void notifySafely(CallbackDispatcher dispatcher, TRError error) {
      try {
         dispatcher.onComplete(error, null);
      } catch (Exception ex) {
         int level = ScannerLog.logLevel;
         synchronized(ScannerLog.class) {
         }
      }
   }

   @Override
   public final void onResult(int status) {
      switch (this.kind) {
         case 3: {
            TRBroker broker = (TRBroker)this.first;
            DKOperationRequest request = (DKOperationRequest)this.second;
            UUID uuid = TRBroker.BROKER_UUID;
            // A failed step aborts the whole broker operation with that status.
            if(status != 0) {
               broker.abort(status);
            } else if(request.shouldDoBackreads) {
               StepCallback step = new StepCallback(broker, 9);
               broker.runCommand(broker.session.backreadCommand, 0, null, step);
            } else {
               broker.complete();
            }
            break;
         }
         default: {
            BrokerConfigCallback callback = (BrokerConfigCallback)this.first;
            TRBrokerConfig config = (TRBrokerConfig)this.second;
            UUID uuid = TRBroker.BROKER_UUID;
            callback.onBrokerConfig(config, status);
         }
      }
   }

   @Override
   public final void onBytes(int status, byte[] response) {
      TRBroker broker = (TRBroker)this.first;
      TRBrokerSession$BrokerMessageResponseDelegate delegate = (TRBrokerSession$BrokerMessageResponseDelegate)this.second;
      UUID uuid = TRBroker.BROKER_UUID;
      if(status != 0) {
         TRBroker.notifyMessageResponse(delegate, status, null);
      } else {
         int result;
         if(response == null) {
            result = broker.resolveStatus(39441);
         } else if(response.length < 2) {
            result = broker.resolveStatus(39426);
         } else {
            int type = response[0] & 255;
            PacketWriter header = broker.session.header;
            if(type != header.ackType && type != header.replyType) {
               result = broker.resolveStatus(39427);
            } else {
               int code = response[1] & 255;
               // Only a reply frame can carry a device error. A reply whose second byte is 5 gives
               // 36869, while an ack with a nonzero second byte still resolves status 0.
               if(type == header.replyType && code != 0) {
                  // A reply carries the device's error code in its second byte
                  result = 36864 + code;
               } else {
                  result = broker.resolveStatus(0);
               }
            }
         }

         if(result != 0) {
            TRBroker.notifyMessageResponse(delegate, result, response);
         } else {
            broker.handleBrokerMessage(response, delegate);
         }
      }
   }

   @Override
   public final void onResponse(TRError error, CommandState state) {
      Class<ScannerLog> logClass = ScannerLog.class;
      switch(this.kind) {
      case 1: {
         DeviceResultListener listener = (DeviceResultListener)this.first;
         BrokerSessionConfig sessionConfig = (BrokerSessionConfig)this.second;
         UUID uuid = TRBroker.BROKER_UUID;
         TRDevice device = sessionConfig.device;

         // Kind 1 reports the open result for the session's device, and an exception from the
         // listener is caught so it does not escape.
         try {
            ((PrimaryOpenCallback)listener).notifyResult(device, error, null);
         } catch (Exception ex) {
            int level = ScannerLog.logLevel;
            synchronized(logClass) {
            }
         }
         break;
      }
      case 2: {
         DelegateWrapper wrapper = (DelegateWrapper)this.first;
         TRBrokerConfig[] configs = (TRBrokerConfig[])this.second;
         UUID uuid = TRBroker.BROKER_UUID;
         TRBrokerConfig config = configs[0];
         try {
            DKReadAuditLogRequest request = (DKReadAuditLogRequest)wrapper.third;
            BrokerSessionConfig sessionConfig = (BrokerSessionConfig)wrapper.second;
            TRFramework.DKReadAuditLogCompleteDelegate.safeInvokeOnMainThread((TRFramework.DKReadAuditLogCompleteDelegate)wrapper.fourth,
                    new DKReadAuditLogResponse(request, sessionConfig.device, error, config, null, null, null));
         } catch (Exception ex) {
            int level = ScannerLog.logLevel;
            synchronized(logClass) {
            }
         }
         break;
      }
      default: {
         BrokerResultListener listener = (BrokerResultListener)this.first;
         TRBrokerConfig[] configs = (TRBrokerConfig[])this.second;
         UUID uuid = TRBroker.BROKER_UUID;
         TRBrokerConfig config = configs[0];
         BrokerResultListener.safeNotifyResult(listener, config, error, null);
      }
      }

   }

   @Override
   public final void execute2(TRBroker broker, IntCallback callback) {
      TRBrokerConfig config = (TRBrokerConfig)this.first;
      TRBrokerConfig[] configs = (TRBrokerConfig[])this.second;
      UUID uuid = TRBroker.BROKER_UUID;
      TRDevice device = broker.getDevice();
      if(device != null) {
         DeviceConnection connection = device.connection;
         if(connection != null && DirectKeyCapabilities.forProtocol(connection.protocolFamily, connection.protocolRevision).status == 0) {
            CommandState state = broker.state;
            if(state != null) {
               short version = state.protocolVersion;
               config.extendedFeaturesSupported = version >= 5;
               config.extendedConfigSupported = version >= 5;
            }
         }
      }

      DelegateWrapper wrapper = new DelegateWrapper(callback, broker, configs, 3);
      broker.runStep(new BrokerCommandStep(broker, wrapper, config, 0));
   }

   @Override
   public final void onComplete(DKRemoteUpdateRtcResponse response) {
      TRFramework.TRDeviceActionDelegate delegate = (TRFramework.TRDeviceActionDelegate)this.second;
      TRDevice device = response.getDevice();
      TRError error = response.getError();
      ResponseParser.post(new CallbackRunnable(delegate, device, error, 1));
   }

   @Override
   public final void onTimer(DelayedTimer timer, Object payload) {
      TRFramework framework = (TRFramework)this.first;
      TRFramework.TRErrorDelegate delegate = (TRFramework.TRErrorDelegate)this.second;
      framework.stopDiscovery();
      DelayedTimer.cancelByName("FlashFirmware_PostScanTimer");
      DelayedTimer.cancelByName("FlashFirmware_PostDiscoveryDelay");
      TRFramework.TRErrorDelegate.safeInvoke(delegate, new TRError(TRFrameworkError.TRFrameworkErrorPostFlashDiscoveryFailed));
   }

   @Override
   public final void onComplete(TRError error, byte[] response) {
      switch(this.kind) {
      case 0: {
         Command command = (Command)this.first;
         TRFramework.TRErrorDelegate delegate = (TRFramework.TRErrorDelegate)this.second;
         // For kind 0, an error is passed on unchanged, a non-empty response is handled as a
         // failure through command.fail, and null or empty bytes count as success.
         if(error != null) {
            Command.safeInvoke(delegate, error);
         } else if(response != null && response.length != 0) {
            command.fail(delegate);
         } else {
            Command.safeInvoke(delegate, null);
         }
         break;
      }
      default: {
         TRHostSession session = (TRHostSession)this.first;
         TRHostSession.CommandDelegate delegate = (TRHostSession.CommandDelegate)this.second;
         HashMap pending = TRHostSession.pendingCommands;
         session.completeCommand(delegate, error, response);
      }
      }

   }

   @Override
   public final void onBrokerConfig(TRBrokerConfig config, int status) {
      TRBrokerConfig[] configs = (TRBrokerConfig[])this.first;
      TRBroker broker = (TRBroker)this.second;
      UUID uuid = TRBroker.BROKER_UUID;
      if(status == 0) {
         configs[0] = config;
      }

      broker.proceed();
   }
}

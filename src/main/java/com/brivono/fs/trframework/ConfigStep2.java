/*
 * Chains the steps that read a broker's configuration. Each step is an IntCallback: a nonzero
 * result goes straight to the caller's callback, while 0 issues the step's read or write (or skips
 * it) and passes a further step as its completion. The kind tag selects the step: kind 2 reads the
 * iBeacon MAC, then kind 0 sends the extended command, then kind 1 reads the Bluetooth MAC; kind 3
 * reads iBeacon properties and kind 4 writes module info and timed access. Every step shares one
 * TRBrokerConfig, whose support flags decide whether a command is sent. onVersion separately loops
 * over component versions.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.Objects;

import bytes.TRByteUtils;
import util.ResponseParser;

public final class ConfigStep2 implements IntCallback, VersionCallback {
   public final int kind;
   public final BrokerClient client;
   public final IntCallback callback;
   public final TRBrokerConfig config;

   /**
    * kind selects which step onResult performs; the caller's callback and the config are carried
    * unchanged from step to step.
    */
   public ConfigStep2(BrokerClient client, IntCallback callback, TRBrokerConfig config, int kind) {
      this.kind = kind;
      this.client = client;
      this.callback = callback;
      this.config = config;
   }

   /**
    * Shorthand for the first step, kind 2; note the argument order differs from the four-argument
    * constructor.
    */
   public ConfigStep2(BrokerClient client, TRBrokerConfig config, IntCallback callback) {
      this.kind = 2;
      this.client = client;
      this.config = config;
      this.callback = callback;
   }

   @Override
   public final void onResult(int result) {
      switch (this.kind) {
         case 0: {
            BrokerClient client = this.client;
            IntCallback callback = this.callback;
            TRBrokerConfig config = this.config;
            Objects.requireNonNull(client);
            // A failure ends the chain here: the error code goes to the caller and no further
            // commands are sent.
            if (result != 0) {
               callback.onResult(result);
            } else {
               ConfigStep2 next = new ConfigStep2(client, callback, config, 1);
               // When the broker lacks the extended command, the next step runs at once with 0, as
               // though the command had succeeded.
               if (!config.extendedCommandSupported) {
                  next.onResult(0);
               } else {
                  client.sendMessage(new CommandMessage(20, 20), new DelegatingCallbacks(config, next, 3));
               }
            }
            return;
         }
         case 1: {
            BrokerClient client = this.client;
            IntCallback callback = this.callback;
            TRBrokerConfig config = this.config;
            Objects.requireNonNull(client);
            if (result != 0) {
               callback.onResult(result);
            } else {
               BrokerCommand command = BrokerCommand.BluetoothMac;
               // Last step of this chain: the caller's own callback, not another step, is handed
               // to the Bluetooth MAC read.
               client.readProperty(command, new ConfigStep(command, config, callback, 1));
            }
            return;
         }
         case 3: {
            BrokerClient client = this.client;
            IntCallback callback = this.callback;
            TRBrokerConfig config = this.config;
            Objects.requireNonNull(client);
            if (result != 0) {
               callback.onResult(result);
            } else {
               BrokerCommandStep next = new BrokerCommandStep(client, callback, config, 3);
               if (!config.iBeaconSupported) {
                  next.onResult(0);
               } else {
                  BrokerCommand command = BrokerCommand.IBeaconProperties;
                  client.readProperty(command, new PropertyConfigStep(command, config, next, 0));
               }
            }
            return;
         }
         case 4: {
            BrokerClient client = this.client;
            IntCallback callback = this.callback;
            TRBrokerConfig config = this.config;
            Objects.requireNonNull(client);
            if (result != 0) {
               callback.onResult(result);
            } else {
               BeaconStep next = new BeaconStep(client, callback, result, config);
               // Module info is written only if the broker supports it and the config marks it
               // both configured and pending; otherwise the BeaconStep continues with 0.
               if (!(config.moduleInfoSupported && config.moduleInfoConfigured && config.moduleInfoPending)) {
                  next.onResult(0);
               } else {
                  long timeout = client.config.commandTimeout;
                  int flag = ScannerLog.LOG_FLAG;
                  BrokerCommand command = BrokerCommand.ModuleInfo;
                  String moduleCode = config.moduleCode;
                  // A null or empty module code selects the shorter command that leaves out the
                  // four-byte code field, so the payload then starts with the module type.
                  boolean withoutModuleCode = !(moduleCode != null && moduleCode.length() > 0);
                  if (withoutModuleCode) {
                     command = BrokerCommand.ModuleInfoWithoutModuleCode;
                  }

                  // Layout: optional 4-byte code, 2-byte type, 4-byte id, then 3 bytes per timed
                  // access; e.g. with a code and two entries the accesses fill bytes 10 to 15, so
                  // the command length has to cover that.
                  byte[] payload = new byte[command.length];
                  int offset;
                  if (!withoutModuleCode) {
                     TRByteUtils.putString(payload, 0, config.moduleCode, 4);
                     offset = 4;
                  } else {
                     offset = 0;
                  }

                  TRByteUtils.setItemY(0, payload, offset, config.moduleType);
                  offset += 2;
                  // Four 0xFF bytes serve as the id unless moduleHexId is exactly seven
                  // characters, in which case four bytes of its parsed hex are copied instead.
                  byte[] defaultId = new byte[4];
                  TRByteUtils.fill(defaultId, 0, 4, (byte) -1);
                  String hexId = config.moduleHexId;
                  System.arraycopy(hexId != null && hexId.length() == 7 ? ResponseParser.parseHex(config.moduleHexId) : defaultId, 0, payload, offset, 4);
                  offset += 4;

                  // each timed access takes three bytes: start slot, end slot and day flags
                  for (DKTimedAccess access : (ArrayList<DKTimedAccess>) config.timedAccessList) {
                     // Builds the day byte from one bit per weekday: Sunday 1, Monday 2, Tuesday 4
                     // and so on up to Saturday 64; e.g. Monday plus Friday gives 2 + 32 = 34.
                     int days = TRByteUtils.setFlag(TRByteUtils.setFlag(TRByteUtils.setFlag(TRByteUtils.setFlag(TRByteUtils.setFlag(
                             TRByteUtils.setFlag(TRByteUtils.setFlag(0, 2, access.monday), 4, access.tuesday), 8, access.wednesday),
                             16, access.thursday), 32, access.friday), 64, access.saturday), 1, access.sunday);
                     // Times are stored as 15-minute slots: 08:30 (510 minutes) becomes 34 and
                     // 17:00 (1020) becomes 68; integer division drops leftover minutes, so 08:40
                     // also gives 34.
                     int start = access.startMinutes / 15;
                     int end = access.endMinutes / 15;
                     // A disabled entry still takes its three bytes, but they are written as
                     // zeros.
                     if (!access.enabled) {
                        days = 0;
                        start = 0;
                        end = 0;
                     }

                     TRByteUtils.putByte(payload, offset + 0, start);
                     TRByteUtils.putByte(payload, offset + 1, end);
                     TRByteUtils.putByte(payload, offset + 2, days);
                     offset += 3;
                  }

                  TRByteUtils.toHexString(payload);
                  int sendFlag = ScannerLog.LOG_FLAG;
                  // next gets the write's result and carries the chain on.
                  client.writeProperty(command.code, payload, next);
               }
            }
            return;
         }
         default: {
            BrokerClient client = this.client;
            IntCallback callback = this.callback;
            TRBrokerConfig config = this.config;
            Objects.requireNonNull(client);
            if (result != 0) {
               callback.onResult(result);
            } else {
               ConfigStep2 next = new ConfigStep2(client, callback, config, 0);
               if (!config.iBeaconSupported) {
                  next.onResult(0);
               } else {
                  BrokerCommand command = BrokerCommand.IBeaconMac;
                  client.readProperty(command, new ConfigStep(command, config, next, 0));
               }
            }
            return;
         }
      }

   }

   @Override
   public final void onVersion(TRComponentVersion version, int result) {
      BrokerClient client = this.client;
      TRBrokerConfig config = this.config;
      IntCallback callback = this.callback;
      Objects.requireNonNull(client);
      if (result == 0 && version != null) {
         config.componentVersions.add(version);
         client.readNextComponentVersion(config, callback);
      } else {
         callback.onResult(result == 36990 ? 0 : result);
      }

   }
}

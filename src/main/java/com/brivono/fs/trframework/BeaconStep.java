/*
 * Callback step that runs after a prior step and either writes the broker config's beacon timing
 * and power settings to the device or passes the outcome straight on to next. A nonzero status is
 * replaced by commandId before it is forwarded. When advanced beacons are unsupported, the chain
 * continues with status 0.
 */
package com.brivono.fs.trframework;

import util.TRByteUtils;

public final class BeaconStep implements IntCallback {
   public final TRBroker owner;
   public final IntCallback next;
   public final int commandId;
   public final TRBrokerConfig config;

   public BeaconStep(TRBroker owner, IntCallback next, int commandId, TRBrokerConfig config) {
      this.owner = owner;
      this.next = next;
      this.commandId = commandId;
      this.config = config;
   }

   @Override
   public final void onResult(int status) {
      TRBroker owner = this.owner;
      IntCallback next = this.next;
      int commandId = this.commandId;
      TRBrokerConfig config = this.config;
      if(status != 0) {
         // The received status is dropped, and next receives commandId instead.
         next.onResult(commandId);
      } else if(!config.isAdvancedBeaconSupported()) {
         next.onResult(0);
      } else {
         long serial = owner.state.deviceSerial;
         int level = ScannerLog.logLevel;
         // Four 16-bit values followed by three single bytes
         byte[] payload = new byte[11];
         TRByteUtils.putShort(0, payload, 0, config.beaconPeriod);
         TRByteUtils.putShort(0, payload, 2, config.firstBeaconInterval);
         TRByteUtils.putShort(0, payload, 4, config.secondBeaconInterval);
         TRByteUtils.putShort(0, payload, 6, config.thirdBeaconInterval);
         TRByteUtils.putByte(payload, 8, config.firstBeaconPower);
         TRByteUtils.putByte(payload, 9, config.secondBeaconPower);
         TRByteUtils.putByte(payload, 10, config.thirdBeaconPower);
         TRByteUtils.toHexString(payload);
         // The write's result goes directly to next, so this step runs nothing after the write.
         owner.writeValue(4912L, payload, next);
      }
   }
}

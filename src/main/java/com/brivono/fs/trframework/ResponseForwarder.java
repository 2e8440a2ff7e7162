/*
 * Adapter that reports one status to callback. A failed prepare is reported at once. A successful
 * prepare sends the packet with a PacketSentCallback built on this adapter, and onBytes forwards
 * only the status and drops the bytes.
 */
package com.brivono.fs.trframework;

public final class ResponseForwarder implements ByteReadCallback, TRBrokerSession$PrepareCommandDelegate {
   public final TRBroker broker;
   public final IntCallback callback;

   public ResponseForwarder(TRBroker broker, IntCallback callback) {
      this.broker = broker;
      this.callback = callback;
   }

   @Override
   public final void onBytes(int status, byte[] response) {
      TRBroker.notifyResult(this.callback, status);
   }

   @Override
   public final void onComplete(int status, PacketWriter packet) {
      IntCallback callback = this.callback;
      if(status != 0) {
         TRBroker.notifyResult(callback, status);
      } else {
         TRBroker broker = this.broker;
         PacketSentCallback sentCallback = new PacketSentCallback(this);
         broker.sendPacket(packet, sentCallback);
      }
   }
}

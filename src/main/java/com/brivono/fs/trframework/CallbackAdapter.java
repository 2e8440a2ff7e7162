/*
 * Lets one IntCallback stand in for several callback interfaces, so a single completion target can
 * be handed to operations that report in different shapes; the kind tag picks the delivery route.
 */
package com.brivono.fs.trframework;

public final class CallbackAdapter implements IntCallback, ByteCallback, ByteReadCallback, TRBrokerSession.BrokerMessageResponseDelegate {
   public final int kind;
   public final IntCallback callback;

   public CallbackAdapter(IntCallback callback, int kind) {
      this.kind = kind;
      this.callback = callback;
   }

   @Override
   public final void onComplete(int result, Object response) {
      IntCallback callback = this.callback;
      int flags = NextGenBrokerSession.DEFAULT_FLAGS;
      BrokerClient.deliverResult(callback, result);
   }

   @Override
   public final void onResult(int result) {
      // Kind 0 delivers straight through IntCallback.deliver; any other kind goes through
      // BrokerClient.deliverResult.
      switch (this.kind) {
         case 0:
            IntCallback.deliver(this.callback, result);
            return;
         default:
            BrokerClient.deliverResult(this.callback, result);
      }
   }

   @Override
   public final void onSuccess() {
      // Success is reported as result 0 whatever the kind.
      switch (this.kind) {
         case 1:
            IntCallback.deliver(this.callback, 0);
            return;
         default:
            IntCallback.deliver(this.callback, 0);
      }
   }

   @Override
   public final void onBytes(int result, byte[] data) {
      BrokerClient.deliverResult(this.callback, result);
   }
}

/*
 * Callback that reruns a broker command after an intermediate step succeeds, passing the attempt
 * count plus one; a failure is reported to the ready callback instead.
 */
package com.brivono.fs.trframework;

public final class RetryCallback implements IntCallback {
   public final TRBroker owner;
   public final ReadyCallback callback;
   public final int commandId;
   public final int attempt;
   public final TotalAuditLogListener state;

   public RetryCallback(TRBroker owner, ReadyCallback callback, int commandId, int attempt, TotalAuditLogListener state) {
      this.owner = owner;
      this.callback = callback;
      this.commandId = commandId;
      this.attempt = attempt;
      this.state = state;
   }

   @Override
   public final void onResult(int status) {
      TRBroker owner = this.owner;
      ReadyCallback callback = this.callback;
      int commandId = this.commandId;
      int attempt = this.attempt;
      TotalAuditLogListener state = this.state;
      if(status != 0) {
         TRBroker.notifyFailure(callback);
      } else {
         // For example, attempt 2 reruns commandId as attempt 3 with the same listener state and
         // callback.
         owner.runCommand(commandId, attempt + 1, state, callback);
      }
   }
}

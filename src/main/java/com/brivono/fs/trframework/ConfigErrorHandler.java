/*
 * Reports a config request's error to a BrokerResultListener along with the first config in the
 * shared array.
 */
package com.brivono.fs.trframework;

import java.util.Objects;

public final class ConfigErrorHandler implements ResponseHandler2 {
   public final int kind;
   public final BrokerResultListener handler;
   public final TRBrokerConfig[] configs;

   public ConfigErrorHandler(BrokerResultListener handler, TRBrokerConfig[] configs, int kind) {
      this.kind = kind;
      this.handler = handler;
      this.configs = configs;
   }

   @Override
   public final void onResponse(TRError error, CommandState state) {
      // Both kinds behave the same. A null state makes requireNonNull throw before any
      // notification; otherwise configs[0] is reported with the error and null as the last
      // argument.
      switch(this.kind) {
      case 0: {
         BrokerResultListener handler = this.handler;
         TRBrokerConfig config = this.configs[0];
         Objects.requireNonNull(state);
         BrokerResultListener.safeNotifyResult(handler, config, error, null);
         return;
      }
      default: {
         BrokerResultListener handler = this.handler;
         TRBrokerConfig config = this.configs[0];
         Objects.requireNonNull(state);
         BrokerResultListener.safeNotifyResult(handler, config, error, null);
         return;
      }
      }
   }
}

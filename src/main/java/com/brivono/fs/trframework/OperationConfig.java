/*
 * Mutable settings for one device operation: target device and request, timeout and delay values,
 * retry and connect-attempt limits, and an optional location provider; only the Android context is
 * fixed at construction.
 */
package com.brivono.fs.trframework;

import android.content.Context;

public final class OperationConfig {
   public TRDevice device;
   public DKOperationRequest request;
   public long operationTimeout = 60000L;
   public long connectTimeout = 10000L;
   public long commandTimeout = 30000L;
   public long responseTimeout = 30000L;
   public long retryDelay = 500L;
   public long pollInterval = 500L;
   public int maxRetries = 5;
   public int maxConnectAttempts = 2;
   public int timeoutSeconds = 120;
   public TRLocationProvider locationProvider = null;
   public int attemptCount = 1;
   public Integer extraOption = null;
   public final Context context;

   public OperationConfig(Context context) {
      this.context = context;
   }
}

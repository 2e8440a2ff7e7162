/*
 * Result callback for broker configuration. safeNotifyResult swallows any exception, including the
 * NullPointerException from a null callback.
 */
package com.brivono.fs.trframework;

public interface BrokerResultListener {
	void onBrokerResult(TRBrokerConfig brokerConfig, TRError error, DKTracking tracking);
	static void safeNotifyResult(BrokerResultListener callback, TRBrokerConfig brokerConfig, TRError error, DKTracking tracking) {
		try {
			callback.onBrokerResult(brokerConfig, error, tracking);
		} catch (Exception e1) {
			// Errors thrown by the callback are ignored
		}
	}
}

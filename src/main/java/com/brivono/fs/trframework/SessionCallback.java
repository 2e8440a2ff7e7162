/*
 * Single-method callback that hands a BrokerClient to its receiver.
 */
package com.brivono.fs.trframework;

public interface SessionCallback {
   void onResult(BrokerClient client);
}

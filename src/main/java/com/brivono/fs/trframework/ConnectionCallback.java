/*
 * Receives the device and status when a connection-level operation completes.
 */
package com.brivono.fs.trframework;

import ble.ScanStatus;

public interface ConnectionCallback {
   void onConnectResult(BrokerDevice device, ScanStatus status);
}

/*
 * Receives a GATT descriptor result together with its device and a scan status.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattDescriptor;

import ble.ScanStatus;

public interface DescriptorCallback {
   void onDescriptor(BrokerDevice device, BluetoothGattDescriptor descriptor, ScanStatus status);
}

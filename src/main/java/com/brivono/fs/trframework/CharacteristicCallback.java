/*
 * Receives the device, characteristic and status when a characteristic operation completes.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import ble.ScanStatus;

public interface CharacteristicCallback {
   void onCharacteristicResult(BrokerDevice device, BluetoothGattCharacteristic characteristic, ScanStatus status);
}

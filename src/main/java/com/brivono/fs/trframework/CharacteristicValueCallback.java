/*
 * Stores a characteristic's current value on the TetheringCommand and then signals the
 * ReadyCallback, whatever the scan status is.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import ble.ScanStatus;

public final class CharacteristicValueCallback implements CharacteristicCallback {
    public final TetheringCommand broker;
    public final ReadyCallback readyCallback;
    public CharacteristicValueCallback(TetheringCommand broker, ReadyCallback readyCallback) {
        this.broker = broker;
        this.readyCallback = readyCallback;
    }
    @Override
    public void onCharacteristicResult(BrokerDevice device, BluetoothGattCharacteristic characteristic, ScanStatus status) {
        // Stored before onReady, so code run from onReady sees the new value.
        broker.cachedValue = characteristic.getValue();
        readyCallback.onReady();
    }
}

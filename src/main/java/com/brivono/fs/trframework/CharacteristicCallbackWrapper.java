/*
 * Wraps a characteristic callback so that, when a GATT read, write or notify result arrives, the
 * session's pending entry for that characteristic is removed and the named timeout timer is
 * cancelled before the result is passed on to the delegate. The index chosen at construction fixes
 * which of the session's three callback maps is cleared: 0 for reads, 1 for writes and any other
 * value for notifications. The map key comes from the session's characteristicKey, so removal only
 * finds an entry that was stored under that same key.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import app.auth.AppSettings;
import support.ScanStatus;

import java.util.Objects;

public final class CharacteristicCallbackWrapper
        implements CharacteristicCallback {
    public final int index;
    public final GattConnection session;
    /**
     * Name of the DelayedTimer that is cancelled once a result arrives.
     */
    public final String name;
    public final CharacteristicCallback delegate;

    public CharacteristicCallbackWrapper(GattConnection session, String name, CharacteristicCallback delegate, int index) {
        this.index = index;
        this.session = session;
        this.name = name;
        this.delegate = delegate;
    }

    // index selects which pending-callback map of the session the result completes
    @Override
    public final void onCharacteristicResult(
            BrokerDevice device, BluetoothGattCharacteristic characteristic, ScanStatus status) {
        switch (index) {
            case 0:
                Objects.toString(device);
                Objects.toString(status);
                AppSettings.bytesToString(characteristic.getValue());
                // Clearing the pending entry before calling the delegate means a new read the
                // delegate starts on the same characteristic is not removed by this step.
                session.readCallbacks.remove(session.characteristicKey(characteristic));
                DelayedTimer.cancelByName(name);
                delegate.onCharacteristicResult(device, characteristic, status);
                return;
            case 1:
                Objects.toString(device);
                Objects.toString(status);
                AppSettings.bytesToString(characteristic.getValue());
                session.writeCallbacks.remove(session.characteristicKey(characteristic));
                DelayedTimer.cancelByName(name);
                delegate.onCharacteristicResult(device, characteristic, status);
                return;
            default:
                Objects.toString(device);
                Objects.toString(status);
                AppSettings.bytesToString(characteristic.getValue());
                DelayedTimer.cancelByName(name);
                // For notifications the timer is cancelled before the map entry is removed, the
                // reverse of the other branches, but both steps still come before the delegate
                // runs.
                session.notifyCallbacks.remove(session.characteristicKey(characteristic));
                delegate.onCharacteristicResult(device, characteristic, status);
                return;
        }
    }
}

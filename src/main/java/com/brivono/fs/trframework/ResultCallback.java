/*
 * Routes a characteristic result by mode. Mode 1 advances a write queue; every other mode forwards
 * the result to a connection callback.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

import gatt.ScanStatus;

import java.util.ArrayList;

public final class ResultCallback implements CharacteristicCallback {
    public final int mode;
    public final TRBroker session;
    public final Object target;

    public ResultCallback(TRBroker session, Object target, int mode) {
        this.mode = mode;
        this.session = session;
        this.target = target;
    }

    @Override
    public final void onCharacteristicResult(BrokerDevice device, BluetoothGattCharacteristic characteristic, ScanStatus status) {
        switch(this.mode) {
            case 0:
            // Mode 0 and any unknown mode treat target as a ConnectionCallback.
            default:
                ((ConnectionCallback)this.target).onConnectResult(device, status);
                break;
            case 1:
                // A null status means the head write finished, so it is removed and the rest of
                // the list goes back to writeQueue. Any non-null status stops the queue here and
                // leaves the head in place.
                if (status == null) {
                    ((ArrayList)this.target).remove(0);
                    this.session.writeQueue((ArrayList)this.target);
                }
        }
    }
}

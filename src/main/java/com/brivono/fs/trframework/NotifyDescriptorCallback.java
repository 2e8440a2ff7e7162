/*
 * When a descriptor operation reports back, hands its status to GattConnection.completeNotify
 * together with the session and characteristic held in the notify context.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattDescriptor;

import support.ScanStatus;

public final class NotifyDescriptorCallback
        implements DescriptorCallback {
    public final NotifyContext context;

    public NotifyDescriptorCallback(NotifyContext context) {
        this.context = context;
    }

    @Override
    public final void onDescriptor(
            BrokerDevice device,
            BluetoothGattDescriptor descriptor,
            ScanStatus status) {
        GattConnection.completeNotify(context.session, context.characteristic, status);
    }
}

/*
 * Wraps a connection callback so that the named timeout timer is cancelled before the connect
 * result reaches the delegate. Both index values take the same path, and unlike
 * CharacteristicCallbackWrapper no session map is touched.
 */
package com.brivono.fs.trframework;

import support.ScanStatus;

import java.util.Objects;

public final class ConnectionCallbackWrapper
        implements ConnectionCallback {

    public final int index;
    public final GattConnection session;
    public final String name;
    public final ConnectionCallback delegate;

    public ConnectionCallbackWrapper(GattConnection session, String name, ConnectionCallback delegate, int index) {
        this.index = index;
        this.session = session;
        this.name = name;
        this.delegate = delegate;
    }

    @Override
    public final void onConnectResult(BrokerDevice device, ScanStatus status) {
        switch (index) {
            case 0:
                Objects.toString(device);
                Objects.toString(status);
                // Cancelling first stops a pending timeout from firing after this result has been
                // handled.
                DelayedTimer.cancelByName(name);
                delegate.onConnectResult(device, status);
                return;
            default:
                Objects.toString(device);
                Objects.toString(status);
                DelayedTimer.cancelByName(name);
                delegate.onConnectResult(device, status);
                return;
        }
    }
}

/*
 * Marker-typed holder that carries one Bluetooth state watcher, set once at construction.
 */
package com.brivono.fs.trframework;

public final class BluetoothStateListener implements ScanMarker {
    public final TRFramework.BluetoothStateWatcher watcher;

    public BluetoothStateListener(TRFramework.BluetoothStateWatcher w) {
        watcher = w;
    }
}

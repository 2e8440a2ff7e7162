/*
 * Mutable holder for shared BLE server handles: the advertiser, its advertising callback, the GATT
 * server and an untyped pending map.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattServer;
import android.bluetooth.le.BluetoothLeAdvertiser;

import java.util.HashMap;

public abstract class BleServerState {
   public BluetoothLeAdvertiser advertiser;
   public AdvertisingCallbackBase advertisingCallback;
   public BluetoothGattServer gattServer;
   public HashMap pending;
}

/*
 * Converts one raw Bluetooth scan record, with its device and signal strength, into a
 * BrokerDevice.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;

public interface AdvertisementParser
{

    public abstract BrokerDevice parseAdvertisement(BluetoothDevice device, int rssi, byte[] scanRecord);
}

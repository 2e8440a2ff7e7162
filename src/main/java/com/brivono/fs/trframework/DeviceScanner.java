/*
 * Base for Bluetooth LE scanners: subclasses start, stop and report scanning and turn scan results
 * into device reports. The static helpers filter devices and forward them to a listener.
 * passesFilters runs the filters in list order and stops at the first one that ignores a device,
 * recording permanent ignores by address in a shared map. notifyPeripheralFound forwards only
 * while scanning; a device found after scanning has ended stops the scanner instead.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import scanning.ScanCallbackAdapter;

public abstract class DeviceScanner implements BluetoothAdapter.LeScanCallback {

    public boolean active;
    public BluetoothAdapter adapter;
    public UUBluetoothScanner$Listener listener;
    public BluetoothLeScanner leScanner;
    public ScanCallbackAdapter scanCallback;
    public HashMap ignoredDevices;
    public ArrayList filters;
    public AdvertisementParser parser;

    public static void notifyPeripheralFound(DeviceScanner scanner, BrokerDevice device, UUBluetoothScanner$Listener listener) {
        if (scanner.isScanning()) {
            Objects.toString(device);
            if (listener != null && device != null) {
                try {
                    listener.onPeripheralFound(scanner, device);
                } catch (Exception ex) {//don't allow a crash to propagate up.
                    synchronized (DeviceScanner.class) {}
                }
            }
        } else {
            Objects.toString(device);
            scanner.stopScanning();
        }
    }

    public static boolean passesFilters(DeviceScanner scanner, BrokerDevice device) {
        ArrayList filterList = scanner.filters;
        // A null or empty filter list passes every device, as does a list in which no filter
        // returns an ignore result.
        if (filterList != null) {
            for (PeripheralFilter filter : (ArrayList<PeripheralFilter>) filterList) {
                UUPeripheralFilter$Result result = filter.apply(device);
                if (result == UUPeripheralFilter$Result.IgnoreForever) {
                    BluetoothDevice bluetoothDevice = device.device;
                    // The map write holds the scanner lock; ignoredDevices must already exist,
                    // because it is not created here.
                    synchronized (scanner) {
                        scanner.ignoredDevices.put(bluetoothDevice.getAddress(), Boolean.TRUE);
                    }
                    return false;
                } else if (result == UUPeripheralFilter$Result.IgnoreOnce) {
                    return false;
                }
            }
        }
        return true;
    }

    public abstract void handleScanResult(ScanResult scanResult, UUBluetoothScanner$Listener listener);

    public abstract boolean isScanning();

    public abstract void stopScanning();

    public abstract void startScanning();

}

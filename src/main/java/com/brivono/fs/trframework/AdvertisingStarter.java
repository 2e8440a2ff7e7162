/*
 * Starts connectable Bluetooth LE advertising once an asynchronous step reports completion. The
 * advertising packet carries only the service UUID and the scan response carries the device name.
 * The advertiser and callback come from the shared BleServerState given at construction. The
 * interval is always INTERVAL_LOW.
 */
package com.brivono.fs.trframework;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSetParameters;
import android.os.ParcelUuid;

import java.util.UUID;

public final class AdvertisingStarter implements DKBoolDelegate {
    public final UUID serviceUuid;
    public final int interval;
    public final BleServerState host;
    public AdvertisingStarter(BleServerState host, long gloveTag, UUID serviceUuid, String deviceName) {
        this.host = host;
        this.serviceUuid = serviceUuid;
        this.interval = AdvertisingSetParameters.INTERVAL_LOW;
    }
    @Override
    public void onComplete(boolean result) {
        // Advertising starts whatever the result value is, and any exception is swallowed, so the
        // caller gets no sign of failure.
        try {
            AdvertiseData advScanData = new AdvertiseData.Builder()
                    .addServiceUuid(new ParcelUuid(serviceUuid))
                    .setIncludeDeviceName(false)
                    .build();

            AdvertiseData advData = new AdvertiseData.Builder()
                    .setIncludeDeviceName(true)
                    .build();

            // Legacy mode limits each packet to 31 bytes. Scannable must be set so that scanners
            // can fetch the name from the scan response.
            AdvertisingSetParameters setParams = new AdvertisingSetParameters.Builder()
                    .setLegacyMode(true)
                    .setConnectable(true)
                    .setScannable(true)
                    .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                    .setInterval(interval)
                    .build();

            // Service UUID is advertised, the device name goes in the scan response
            host.advertiser.startAdvertisingSet(setParams, advScanData, advData, null, null, host.advertisingCallback);

        } catch (Exception e) {
            // Advertising could not be started
        }
    }
}

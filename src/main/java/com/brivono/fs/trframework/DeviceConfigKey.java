/*
 * Names the configurable device settings: ownership, access category, beacon timing and power,
 * iBeacon identity, GPS position and naming.
 */
package com.brivono.fs.trframework;

public enum DeviceConfigKey {
    accessCategoryId,
    ownerId,
    beaconPeriodMs,
    beaconTxPower,
    description,
    deviceName,
    deviceNameId,
    gpsLatitude,
    gpsLongitude,
    iBeaconEnabled,
    eventDataEnabled,
    iBeaconUuid,
    iBeaconMajor,
    iBeaconMinor,
    iBeaconPower,
    assignedDeviceSerial,
    owner;
}

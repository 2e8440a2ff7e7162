/*
 * Receives brokers found during a scan, and later updates to them together with their scan status.
 */
package com.brivono.fs.trframework;

import scan.ScanStatus;

public interface DeviceCallback
{

    public abstract void handleDevice(BrokerDevice device);

    public abstract void handleDeviceUpdate(BrokerDevice device, ScanStatus status);
}

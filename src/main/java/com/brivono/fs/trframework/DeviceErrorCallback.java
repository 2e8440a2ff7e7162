/*
 * Reports an error raised for a specific device.
 */
package com.brivono.fs.trframework;

public interface DeviceErrorCallback {
   void onDeviceError(TRDevice device, TRError error);
}

/*
 * Abstract base for BLE advertising-set callbacks; it adds no members of its own.
 */
package com.brivono.fs.trframework;

import android.bluetooth.le.AdvertisingSetCallback;

public abstract class AdvertisingCallbackBase extends AdvertisingSetCallback {
}

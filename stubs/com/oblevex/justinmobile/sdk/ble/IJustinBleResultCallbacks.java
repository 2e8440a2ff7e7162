/* Stand-in for the JustinMobile lock SDK (outside code, not served): BLE result callbacks; result is the lock's status. */
package com.oblevex.justinmobile.sdk.ble;

public interface IJustinBleResultCallbacks extends IJustinBleResultBaseCallbacks {
    void onSuccess(int result);
}

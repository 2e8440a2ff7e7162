/* Stand-in for the JustinMobile lock SDK (outside code, not served): BLE callbacks of one opening, from finding the lock to its result. */
package com.oblevex.justinmobile.sdk.ble;

public interface IJustinBleDiscoveryCallbacks extends IJustinBleResultCallbacks {
    void onPeripheralFound();
}

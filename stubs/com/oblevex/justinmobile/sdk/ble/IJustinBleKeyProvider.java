/* Stand-in for the JustinMobile lock SDK (outside code, not served): gives the BLE client the mobile key for a found lock. */
package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.model.MobileKey;

public interface IJustinBleKeyProvider {
    MobileKey getMobileKey();
}

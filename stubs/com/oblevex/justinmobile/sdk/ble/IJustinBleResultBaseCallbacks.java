/* Stand-in for the JustinMobile lock SDK (outside code, not served): the failure half of the BLE result callbacks. */
package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

public interface IJustinBleResultBaseCallbacks {
    void onFailure(JustinException exception);
}

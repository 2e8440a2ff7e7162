/* Stand-in for the JustinMobile lock SDK (outside code, not served): only the members the app calls; the lock is a plain stand-in that is found at once and opens for any valid mobile key. */
package com.oblevex.justinmobile.sdk.ble;

import android.content.Context;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

public class JustinBle {
    private static JustinBle instance;

    private JustinBle() {
    }

    /** @throws JustinException 504 when there is no context (Bluetooth cannot be set up) */
    public static synchronized JustinBle getInstance(final Context context) throws JustinException {
        if (context == null) {
            throw new JustinException(504);
        }
        if (instance == null) {
            instance = new JustinBle();
        }
        return instance;
    }

    public void startOpening(final IJustinBleKeyProvider keyProvider, final IJustinBleDiscoveryCallbacks callbacks) {
        callbacks.onPeripheralFound();
        final MobileKey key = keyProvider.getMobileKey();
        if (key != null && key.isValid()) {
            callbacks.onSuccess(0);
        } else {
            callbacks.onFailure(new JustinException(400));
        }
    }
}

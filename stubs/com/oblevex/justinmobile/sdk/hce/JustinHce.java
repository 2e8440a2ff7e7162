/* Stand-in for the JustinMobile lock SDK (outside code, not served): NFC card emulation; with no reader nothing is requested, so initialize only checks its arguments. */
package com.oblevex.justinmobile.sdk.hce;

import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.IJustinBleResultCallbacks;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

public class JustinHce {
    private JustinHce() {
    }

    public static void initialize(final Context context, final IJustinHceKeyRequestHandler requestHandler,
                                  final IJustinBleResultCallbacks openingHandler, final boolean debug)
            throws JustinException {
        if (context == null || requestHandler == null || openingHandler == null) {
            throw new JustinException(500);
        }
    }
}

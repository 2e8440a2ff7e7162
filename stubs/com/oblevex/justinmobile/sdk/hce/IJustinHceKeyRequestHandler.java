/* Stand-in for the JustinMobile lock SDK (outside code, not served): answers an NFC reader's request for the mobile key. */
package com.oblevex.justinmobile.sdk.hce;

import com.oblevex.justinmobile.sdk.model.MobileKey;

public interface IJustinHceKeyRequestHandler {
    MobileKey onKeyRequested();
}

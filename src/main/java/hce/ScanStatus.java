package hce;

import com.elririx.claysdk.api.ILockDiscoveryCallback;
import com.elririx.claysdk.internal.ClaySDK;
import com.oblevex.justinmobile.sdk.hce.IJustinHceKeyRequestHandler;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Answers an NFC lock's request for the key (role 19): the caller hears that a lock was found,
 * then the lock gets the mobile key. Other roles answer nothing.
 */
public class ScanStatus implements IJustinHceKeyRequestHandler {

    /** The SDK instance that started the opening. */
    public final ClaySDK a;

    /** The caller's callback. */
    public final ILockDiscoveryCallback b;

    /** The mobile key. */
    public final MobileKey c;

    /** The role. */
    public final int d;

    public ScanStatus(final ClaySDK sdk, final ILockDiscoveryCallback callback, final MobileKey key, final int id) {
        this.a = sdk;
        this.b = callback;
        this.c = key;
        this.d = id;
    }

    @Override
    public MobileKey onKeyRequested() {
        if (d != 19) {
            return null;
        }
        b.onPeripheralFound();
        return c;
    }
}

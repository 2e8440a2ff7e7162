package opening;

import com.elririx.claysdk.api.ILockDiscoveryCallback;
import com.elririx.claysdk.api.error.ClayException;
import com.elririx.claysdk.internal.ClaySDK;
import com.oblevex.justinmobile.sdk.ble.IJustinBleKeyProvider;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultCallbacks;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Opening helper whose role is chosen by id: 22 gives the BLE library the mobile key of a found
 * lock; 23 hands the NFC opening result on to the caller's callback. Calls outside its role do
 * nothing (and getMobileKey returns null).
 */
public class OpeningCallback implements IJustinBleKeyProvider, IJustinBleResultCallbacks {

    /** The SDK instance that started the opening. */
    public final ClaySDK a;

    /** The caller's callback (role 23). */
    public final ILockDiscoveryCallback b;

    /** The mobile key (role 22). */
    public final MobileKey c;

    /** The role. */
    public final int d;

    public OpeningCallback(final ClaySDK sdk, final MobileKey key, final int id) {
        this.a = sdk;
        this.b = null;
        this.c = key;
        this.d = id;
    }

    public OpeningCallback(final ClaySDK sdk, final ILockDiscoveryCallback callback, final int id) {
        this.a = sdk;
        this.b = callback;
        this.c = null;
        this.d = id;
    }

    @Override
    public MobileKey getMobileKey() {
        return d == 22 ? c : null;
    }

    @Override
    public void onSuccess(final int result) {
        if (d == 23 && b != null) {
            b.onSuccess();
        }
    }

    @Override
    public void onFailure(final JustinException exception) {
        if (d == 23 && b != null) {
            b.onFailure(new ClayException(exception));
        }
    }
}

package com.elririx.claysdk.internal;

import com.elririx.claysdk.api.ILockDiscoveryCallback;
import com.elririx.claysdk.api.error.ClayException;
import com.oblevex.justinmobile.sdk.ble.IJustinBleDiscoveryCallbacks;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * Hands the BLE library's steps of one opening on to the caller's ILockDiscoveryCallback. Library
 * errors arrive there wrapped in a ClayException that keeps their error code.
 */
public class DiscoveryCallback implements IJustinBleDiscoveryCallbacks {

    /** The caller's callback. */
    public final ILockDiscoveryCallback a;

    public DiscoveryCallback(final ILockDiscoveryCallback callback) {
        this.a = callback;
    }

    @Override
    public void onPeripheralFound() {
        a.onPeripheralFound();
    }

    @Override
    public void onSuccess(final int result) {
        a.onSuccess();
    }

    @Override
    public void onFailure(final JustinException exception) {
        a.onFailure(new ClayException(exception));
    }
}

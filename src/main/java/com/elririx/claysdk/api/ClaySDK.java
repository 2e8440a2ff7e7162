package com.elririx.claysdk.api;

import android.content.Context;

import com.elririx.claysdk.api.error.ClayException;
import com.elririx.claysdk.internal.shared_preferences.SharedPreferencesStore;
import com.virgilsecurity.sdk.crypto.VirgilCrypto;

/**
 * Entry point of the Clay SDK.
 */
public final class ClaySDK {

    /** How the phone talks to the lock. */
    public enum OPENING_METHOD {
        /** Bluetooth Low Energy. */
        BLE,
        /** NFC card emulation. */
        NFC
    }

    private ClaySDK() {
    }

    /**
     * Builds the SDK for one installation. The installation's key pair is created on the first call
     * for its ID and kept in the app's preferences, so later calls reuse it.
     *
     * @param context        the context whose preferences hold the key
     * @param apiPublicKey   the API public key, Base64 encoded
     * @param installationId the installation id
     * @return the SDK instance
     * @throws ClayException when the API public key is empty or does not import
     */
    public static IClaySDK init(final Context context, final String apiPublicKey, final String installationId)
            throws ClayException {
        return new com.elririx.claysdk.internal.ClaySDK(context, new VirgilCrypto(),
                new SharedPreferencesStore(context), apiPublicKey, installationId);
    }
}

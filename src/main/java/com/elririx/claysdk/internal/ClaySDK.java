/*
 * Holds a per-installation key pair and turns a signed, encrypted mobile key into a door-opening
 * request. The constructor makes sure a private key is stored under the installation id and
 * imports the API public key. b() later reloads that stored key for getPublicKey and openDoor.
 * openDoor splits the Base64 mobile key at the Config.a delimiter with a(), checks its signature
 * against the API key and decrypts it with the stored private key. It then hex-encodes the result
 * with g and hands the MobileKey either to a BLE client, created once and cached, or to HCE
 * initialization.
 */
package com.elririx.claysdk.internal;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.Nullable;

import opening.OpeningCallback;

import com.elririx.claysdk.api.IClaySDK;
import com.elririx.claysdk.api.ILockDiscoveryCallback;
import com.elririx.claysdk.api.error.ClayErrorCode;
import com.elririx.claysdk.api.error.ClayException;
import com.elririx.claysdk.internal.shared_preferences.ISharedPreferences;
import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.hce.JustinHce;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.virgilsecurity.sdk.crypto.VirgilCrypto;
import com.virgilsecurity.sdk.crypto.VirgilKeyPair;
import com.virgilsecurity.sdk.crypto.VirgilPublicKey;
import com.virgilsecurity.sdk.crypto.exceptions.CryptoException;
import com.virgilsecurity.sdk.crypto.exceptions.VerificationException;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import hce.ScanStatus;

/**
 * No key pair is kept in a field: every operation reloads the private key from the preferences by
 * installation id.
 */
public class ClaySDK implements IClaySDK {

    /** The context. */
    public final Context f;

    /** The crypto. */
    public final VirgilCrypto a;

    /** The preferences. */
    public final ISharedPreferences c;

    /** The API public key. */
    public final VirgilPublicKey d;

    /** The installation id. */
    public final String e;

    /** The ble client. */
    public JustinBle b;

    /** Upper-case hex digits. */
    public static final char[] g = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
            'E', 'F' };

    /**
     * Instantiates a new clay SDK.
     *
     * @param context            the context
     * @param crypto             the crypto
     * @param preferences        the preferences
     * @param apiPublicKeyBase64 the api public key base 64
     * @param installationId     the installation id
     * @throws ClayException the clay exception
     */
    public ClaySDK(@Nullable final Context context, final VirgilCrypto crypto, final ISharedPreferences preferences,
                   final String apiPublicKeyBase64, final String installationId) throws ClayException {

        this.f = context;
        this.a = crypto;
        this.c = preferences;
        this.e = installationId;

        try {
            // A key pair is generated and saved only when none is stored for this installation id,
            // so building the object again keeps the first key and the public key already handed
            // out does not change.
            String pkString = preferences.getPrivateKey(this.e);
            if (null == pkString) {
                VirgilKeyPair pair = this.a.generateKeyPair();
                byte[] pk = this.a.exportPrivateKey(pair.getPrivateKey());
                pkString = Base64.encodeToString(pk, Base64.DEFAULT);
                preferences.savePrivateKey(pkString, installationId);
            }
        } catch (Exception e) {
            // Any failure while reading, generating or saving the key is reported with the same
            // code as a bad API key.
            throw new ClayException(ClayErrorCode.INVALID_API_PUBLIC_KEY);
        }

        try {
            if (null == apiPublicKeyBase64 || apiPublicKeyBase64.isEmpty()) {
                throw new ClayException(ClayErrorCode.EMPTY_API_PUBLIC_KEY);
            }
            // Malformed Base64 (IllegalArgumentException) and bytes that are not a valid key both
            // end in INVALID_API_PUBLIC_KEY.
            this.d = this.a.importPublicKey(Base64.decode(apiPublicKeyBase64, Base64.DEFAULT));
        } catch (ClayException e) {
            // Rethrown unchanged so that EMPTY_API_PUBLIC_KEY is not turned into
            // INVALID_API_PUBLIC_KEY by the generic catch below.
            throw e;
        } catch (Exception e) {
            throw new ClayException(ClayErrorCode.INVALID_API_PUBLIC_KEY);
        }
    }

    /**
     * Split MKey String to mKey byte array and signature
     *
     * @param mKey - MKey String
     * @return List, where on zero index - mKey byte array, on first - signature
     */
    public static List<byte[]> a(final byte[] mKey) throws ClayException {
        final List<byte[]> list = new LinkedList<>();
        // ISO-8859-1 maps each byte 0–255 to exactly one char and back, so binary data survives
        // the trip through String; the delimiter is ASCII, so its UTF-8 bytes decode the same way.
        final String[] mkeyArray = new String(mKey, StandardCharsets.ISO_8859_1)
                .split(new String(Config.a, StandardCharsets.ISO_8859_1));
        // split drops trailing empty strings, so a missing delimiter and an empty part after it
        // both give one element (for example "abcVIRGIL-DATA-SIGNATURE" gives ["abc"] and is
        // rejected); "VIRGIL-DATA-SIGNATUREsig" gives ["", "sig"] and passes; anything after a
        // second delimiter is ignored.
        if (mkeyArray.length < 2) {
            throw new ClayException(ClayErrorCode.INVALID_MKEY_ERROR);
        }
        list.add(mkeyArray[0].getBytes(StandardCharsets.ISO_8859_1));
        list.add(mkeyArray[1].getBytes(StandardCharsets.ISO_8859_1));
        return list;
    }

    /**
     * Load the keys from private key string.
     *
     * @return the virgil key pair
     * @throws ClayException the clay exception
     */
    public final VirgilKeyPair b() throws ClayException {
        // Null and empty get separate codes; the stored value is the Base64 text written by the
        // constructor.
        final String pkString = c.getPrivateKey(this.e);
        if (null == pkString) {
            throw new ClayException(ClayErrorCode.PRIVATE_KEY_IS_NULL_ERROR);
        } else if (pkString.isEmpty()) {
            throw new ClayException(ClayErrorCode.PRIVATE_KEY_IS_EMPTY_ERROR);
        }

        // Decoding happens outside the try, so malformed Base64 here escapes as
        // IllegalArgumentException rather than as a ClayException.
        final byte[] privateKeyValue = Base64.decode(pkString.getBytes(), Base64.DEFAULT);
        try {
            return a.importPrivateKey(privateKeyValue);
        } catch (Exception e) {
            throw new ClayException(ClayErrorCode.INVALID_PRIVATE_KEY_ERROR);
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.elririx.claysdk.api.IClaySDK#getPublicKey()
     */
    @Override
    public String getPublicKey() throws ClayException {
        // The public key is derived from the stored private key, so it always matches the key the
        // constructor saved.
        final VirgilKeyPair receiverKeyPair = b();

        byte[] publicKeyArray;
        try {
            publicKeyArray = a.exportPublicKey(receiverKeyPair.getPublicKey());
        } catch (CryptoException e) {
            throw new ClayException(ClayErrorCode.INVALID_PRIVATE_KEY_ERROR);
        }

        // Base64.DEFAULT inserts line breaks and a trailing newline, so callers receive multi-line
        // text.
        return Base64.encodeToString(publicKeyArray, Base64.DEFAULT);
    }

    @Override
    public void openDoor(final String mobileKey, final ILockDiscoveryCallback callback) throws ClayException {
        // The two-argument form always uses BLE.
        openDoor(mobileKey, callback, com.elririx.claysdk.api.ClaySDK.OPENING_METHOD.BLE);
    }

    @Override
    public void openDoor(final String mobileKey, final ILockDiscoveryCallback callback,
            final com.elririx.claysdk.api.ClaySDK.OPENING_METHOD method) throws ClayException {
        byte[] mKeyData;
        byte[] mKeySign;
        try {
            // Bad Base64 (IllegalArgumentException) and a failed check (VerificationException)
            // become INVALID_BASE64_MKEY; a missing delimiter escapes from a() as
            // INVALID_MKEY_ERROR, since ClayException is not caught here.
            final byte[] base64Decoded = Base64.decode(mobileKey, Base64.DEFAULT);
            final var parts = a(base64Decoded);
            if (parts.size() < 2) {
                throw new ClayException(ClayErrorCode.INVALID_BASE64_MKEY);
            }
            mKeyData = parts.get(0);
            mKeySign = parts.get(1);

            // The data part must verify against d, the API public key imported in the constructor.
            final boolean isValid = a.verifySignature(mKeyData, mKeySign, d);
            if (!isValid)
                throw new ClayException(ClayErrorCode.INVALID_BASE64_MKEY);
        } catch (final IllegalArgumentException | VerificationException e) {
            throw new ClayException(ClayErrorCode.INVALID_BASE64_MKEY);
        }

        final VirgilKeyPair receiverKeyPair = b();

        final byte[] plainBytes;
        try {
            // The second part of the split key is decrypted with this installation's private key;
            // failure of any kind becomes DECRYPT_FAILED_ERROR.
            plainBytes = a.decrypt(mKeySign, receiverKeyPair.getPrivateKey());
        } catch (Exception e) {
            throw new ClayException(ClayErrorCode.DECRYPT_FAILED_ERROR);
        }

        // Each byte becomes two upper-case hex digits; the byte is sign-extended to int before >>>
        // 4, so & 0xF keeps the index in 0–15; for example byte 0xA7 (-89) becomes 0xFFFFFFA7,
        // shifts to 0x0FFFFFFA and masks to 10 ('A'), and its low nibble 7 gives '7', so "A7".
        final StringBuilder hexRepresentation = new StringBuilder(plainBytes.length * 2);
        for (byte byteValue : plainBytes) {
            hexRepresentation.append(g[(byteValue >>> 4) & 0xF]);
            hexRepresentation.append(g[byteValue & 0xF]);
        }

        var mkeyHex = hexRepresentation.toString();
        MobileKey mkeyObject;
        try {
            // An exception while building the MobileKey and a false isValid() both give
            // INVALID_MKEY_ERROR.
            mkeyObject = new MobileKey(mkeyHex);

        } catch (Exception e) {
            throw new ClayException(ClayErrorCode.INVALID_MKEY_ERROR);
        }

        if (!mkeyObject.isValid()) {
            throw new ClayException(ClayErrorCode.INVALID_MKEY_ERROR);
        }

        // Arrow cases do not fall through; a null method makes the switch throw
        // NullPointerException.
        switch (method) {
            case BLE -> {
                // The BLE client is created on first BLE use and kept in b for later calls on this
                // instance.
                if (null == b) {
                    try {
                        b = JustinBle.getInstance(f);
                    } catch (final JustinException e) {
                        // Error codes 504 through 507 inclusive are reported under
                        // JUSTIN_BLE_INITIALIZATION_KEY; any other code gives a ClayException
                        // built directly from the JustinException.
                        if (e.getErrorCode() >= 504 && e.getErrorCode() <= 507) {
                            final var e2 = new ClayException(e);
                            e2.setErrorCode(ClayErrorCode.JUSTIN_BLE_INITIALIZATION_KEY.getValue());
                            throw e2;
                        }

                        throw new ClayException(e);
                    }
                }

                try {
                    b.startOpening(new OpeningCallback(ClaySDK.this, mkeyObject, 22),
                            new DiscoveryCallback(callback));
                } catch (Exception e) {
                    // Any failure while starting the opening becomes GENERIC_ERROR.
                    throw new ClayException(ClayErrorCode.GENERIC_ERROR);
                }
            }

            case NFC -> {
                try {
                    final var requestHandler =  new ScanStatus(ClaySDK.this, callback, mkeyObject, 19);
                    final var openingHandler = new OpeningCallback(ClaySDK.this, callback,23);

                    JustinHce.initialize(f, requestHandler, openingHandler, false);
                } catch (Exception e) {
                    // A JustinException from HCE setup reaches callback.onFailure with its code
                    // mapped through ClayErrorCode.forInt, and openDoor then returns normally; any
                    // other exception is thrown as GENERIC_ERROR.
                    if (e instanceof JustinException) {
                        callback.onFailure(new ClayException(ClayErrorCode.forInt(((JustinException) e).getErrorCode())));
                    } else {
                        throw new ClayException(ClayErrorCode.GENERIC_ERROR);
                    }
                }
            }
        }
    }
}

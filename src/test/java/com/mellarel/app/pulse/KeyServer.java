package com.mellarel.app.pulse;

import android.util.Base64;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.virgilsecurity.sdk.crypto.VirgilCrypto;
import com.virgilsecurity.sdk.crypto.VirgilKeyPair;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the server that issues Salto mobile keys (outside this repository), for the start and
 * the tests: its API key pair signs each mobile key, which is encrypted for one installation's public key.
 */
public class KeyServer implements NativeModule {
    private final VirgilCrypto crypto = new VirgilCrypto();
    public final VirgilKeyPair api = crypto.generateKeyPair();

    public KeyServer() throws Exception {
    }

    @Override
    public String getName() { return "KeyServer"; }

    @ReactMethod
    public void apiKey(Promise promise) throws Exception {
        promise.resolve(Base64.encodeToString(crypto.exportPublicKey(api.getPublicKey()), Base64.DEFAULT));
    }

    @ReactMethod
    public void mobileKey(String installationPublicKey, Promise promise) throws Exception {
        promise.resolve(mobileKey(installationPublicKey, api));
    }

    /** A mobile key signed with another key pair than the API's. */
    @ReactMethod
    public void forgedKey(String installationPublicKey, Promise promise) throws Exception {
        promise.resolve(mobileKey(installationPublicKey, crypto.generateKeyPair()));
    }

    /** Signature, separator, then the key encrypted for the installation. */
    public String mobileKey(String installationPublicKey, VirgilKeyPair signer) throws Exception {
        byte[] encrypted = crypto.encrypt(new byte[] {0x12, (byte) 0xA7, 0x3C},
                crypto.importPublicKey(Base64.decode(installationPublicKey, Base64.DEFAULT)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(crypto.generateSignature(encrypted, signer.getPrivateKey()));
        out.write("VIRGIL-DATA-SIGNATURE".getBytes(StandardCharsets.UTF_8));
        out.write(encrypted);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}

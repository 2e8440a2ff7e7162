// Stand-in for Virgil Security's crypto SDK, handing on to BouncyCastle.
package com.virgilsecurity.sdk.crypto;

import com.virgilsecurity.sdk.crypto.exceptions.CryptoException;
import com.virgilsecurity.sdk.crypto.exceptions.VerificationException;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.Arrays;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Key pairs, signatures and encryption. A private key exports as its 32-byte seed; a public key
 * exports as 64 bytes: the Ed25519 key, then the X25519 key. Signatures are Ed25519. A ciphertext
 * is an ephemeral X25519 public key (32 bytes) followed by AES-256-GCM output, the AES key and
 * nonce coming from HKDF-SHA256 over the X25519 shared secret.
 */
public class VirgilCrypto {
    private static final int KEY_SIZE = 32;
    private static final byte[] INFO = "VirgilCrypto stand-in ECIES".getBytes(StandardCharsets.US_ASCII);

    private final SecureRandom random = new SecureRandom();

    public VirgilKeyPair generateKeyPair() throws CryptoException {
        final byte[] seed = new byte[KEY_SIZE];
        random.nextBytes(seed);
        return importPrivateKey(seed);
    }

    public byte[] exportPrivateKey(final VirgilPrivateKey privateKey) throws CryptoException {
        return privateKey.seed.clone();
    }

    public VirgilKeyPair importPrivateKey(final byte[] data) throws CryptoException {
        if (data == null || data.length != KEY_SIZE) {
            throw new CryptoException("Private key must be " + KEY_SIZE + " bytes");
        }
        final byte[] seed = data.clone();
        final Ed25519PrivateKeyParameters signing = new Ed25519PrivateKeyParameters(seed, 0);
        // The X25519 key is a separate key derived from the same seed.
        final SHA512Digest digest = new SHA512Digest();
        final byte[] hash = new byte[digest.getDigestSize()];
        digest.update(INFO, 0, INFO.length);
        digest.update(seed, 0, seed.length);
        digest.doFinal(hash, 0);
        final X25519PrivateKeyParameters agreement = new X25519PrivateKeyParameters(hash, 0);
        return new VirgilKeyPair(new VirgilPublicKey(signing.generatePublicKey(), agreement.generatePublicKey()),
                new VirgilPrivateKey(seed, signing, agreement));
    }

    public byte[] exportPublicKey(final VirgilPublicKey publicKey) throws CryptoException {
        return Arrays.concatenate(publicKey.signing.getEncoded(), publicKey.agreement.getEncoded());
    }

    public VirgilPublicKey importPublicKey(final byte[] data) throws CryptoException {
        if (data == null || data.length != 2 * KEY_SIZE) {
            throw new CryptoException("Public key must be " + 2 * KEY_SIZE + " bytes");
        }
        try {
            return new VirgilPublicKey(new Ed25519PublicKeyParameters(data, 0),
                    new X25519PublicKeyParameters(data, KEY_SIZE));
        } catch (RuntimeException e) {
            throw new CryptoException(e);
        }
    }

    public byte[] generateSignature(final byte[] data, final VirgilPrivateKey privateKey) throws CryptoException {
        final Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, privateKey.signing);
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }

    public boolean verifySignature(final byte[] signature, final byte[] data, final VirgilPublicKey publicKey)
            throws VerificationException {
        try {
            final Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, publicKey.signing);
            verifier.update(data, 0, data.length);
            return verifier.verifySignature(signature);
        } catch (RuntimeException e) {
            throw new VerificationException(e);
        }
    }

    public byte[] encrypt(final byte[] data, final VirgilPublicKey publicKey) throws CryptoException {
        final X25519PrivateKeyParameters ephemeral = new X25519PrivateKeyParameters(random);
        final byte[] ephemeralPublic = ephemeral.generatePublicKey().getEncoded();
        final byte[] shared = new byte[KEY_SIZE];
        ephemeral.generateSecret(publicKey.agreement, shared, 0);
        final byte[] sealed = aes(true, shared, ephemeralPublic, publicKey.agreement.getEncoded(), data, 0);
        return Arrays.concatenate(ephemeralPublic, sealed);
    }

    public byte[] decrypt(final byte[] data, final VirgilPrivateKey privateKey) throws CryptoException {
        if (data == null || data.length < KEY_SIZE) {
            throw new CryptoException("Ciphertext too short");
        }
        try {
            final byte[] shared = new byte[KEY_SIZE];
            privateKey.agreement.generateSecret(new X25519PublicKeyParameters(data, 0), shared, 0);
            return aes(false, shared, Arrays.copyOf(data, KEY_SIZE),
                    privateKey.agreement.generatePublicKey().getEncoded(), data, KEY_SIZE);
        } catch (RuntimeException e) {
            throw new CryptoException(e);
        }
    }

    /** AES-256-GCM with key and nonce from HKDF-SHA256(shared, salt = ephemeral key || recipient key). */
    private static byte[] aes(final boolean forEncryption, final byte[] shared, final byte[] ephemeralPublic,
                              final byte[] recipientPublic, final byte[] data, final int offset)
            throws CryptoException {
        final HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(new HKDFParameters(shared, Arrays.concatenate(ephemeralPublic, recipientPublic), INFO));
        final byte[] keyAndNonce = new byte[KEY_SIZE + 12];
        hkdf.generateBytes(keyAndNonce, 0, keyAndNonce.length);
        final GCMModeCipher gcm = GCMBlockCipher.newInstance(AESEngine.newInstance());
        gcm.init(forEncryption, new AEADParameters(new KeyParameter(keyAndNonce, 0, KEY_SIZE), 128,
                Arrays.copyOfRange(keyAndNonce, KEY_SIZE, keyAndNonce.length)));
        final int length = data.length - offset;
        final byte[] out = new byte[gcm.getOutputSize(length)];
        try {
            final int n = gcm.processBytes(data, offset, length, out, 0);
            gcm.doFinal(out, n);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
        return out;
    }
}

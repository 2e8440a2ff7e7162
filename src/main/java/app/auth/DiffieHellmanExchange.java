package app.auth;

import codec.ByteUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Finite-field Diffie-Hellman over a fixed prime with generator 2. Each instance holds one key
 * pair at a time.
 */
public final class DiffieHellmanExchange {
    public final BigInteger prime;
    public final BigInteger generator;
    public int keySize;
    public KeyPair keyPair;
    public KeyAgreement keyAgreement;

    // Prime P
    public static final byte[] dhPrime = ByteUtils.hexToBytes(
            "9E329176B700F096DB68C95CEB92F074B12F46D31590A7798729F687541320463CF1CE156D76FE379D5E546CF9F68E9292451F714E733FAA505D2D582400D9A7DD6F46F294B1EC25BD5ADD1DCA5090AA1CAC7ADE7B7F451191E06F6474C1F3FD4AC4BBF233F300848E023F71A7D91EBF96A33FB50C3F2F8B9D06810B8FEB3CC640126FAA54A6E1D1090A5E8F5C2915BCA756BA8E82177F5EEBD7672609DEE93F64B9AFC97FB8E597A95BC0F4E3D18882CD2A3E06AEBD12E108243AE3B61BDA32C2F1944BE4A3D1BA5DADB70DA79EE4D525568B2EF6411CCC6ECA8DA27949E2B4972D7CBD608042FD786398431244D865CD3E8EAD325768C71A7D08337F369F2B"
    );

    public DiffieHellmanExchange() {
        // Signum 1 reads the bytes as an unsigned big-endian number.
        this.prime = new BigInteger(1, dhPrime);
        this.generator = BigInteger.valueOf(2);
        // This is passed to DHParameterSpec as the private value length in bits, not the prime
        // size.
        this.keySize = 256;
    }

    // create public value
    public final byte[] createPublicValue() {
        // Each call replaces the key pair and the agreement. The returned Y is two's complement
        // and may carry a leading zero byte. Any failure returns null.
        try {
            DHParameterSpec dhParams = new DHParameterSpec(this.prime, this.generator, this.keySize);
            KeyPairGenerator keyAgreement = KeyPairGenerator.getInstance("DiffieHellman");
            keyAgreement.initialize(dhParams);
            this.keyPair = keyAgreement.generateKeyPair();
            this.keyAgreement = KeyAgreement.getInstance("DiffieHellman");
            this.keyAgreement.init(this.keyPair.getPrivate());
            return ((DHPublicKey) this.keyPair.getPublic()).getY().toByteArray();
        } catch (Exception failed) {
            return null;
        }
    }

    // derive the shared secret from the peer's public value
    public final byte[] computeSharedSecret(byte[] sessionKey) {
        // createPublicValue must run first. Peer bytes are read unsigned, so a leading zero byte
        // is harmless. Any failure returns null.
        if (this.keyAgreement == null) {
            return null;
        } else {
            if (sessionKey != null) {
                try {
                    KeyFactory keyFactory = KeyFactory.getInstance("DiffieHellman");
                    BigInteger publicValue = new BigInteger(1, sessionKey);

                    PublicKey peerPublicKey = keyFactory.generatePublic(
                            new DHPublicKeySpec(publicValue, this.prime, this.generator)
                    );

                    this.keyAgreement.doPhase(peerPublicKey, true);
                    return this.keyAgreement.generateSecret();
                } catch (Exception failed) {
                    return null;
                }
            }
            return null;
        }
    }
}

// Stand-in for Virgil Security's crypto SDK, handing on to BouncyCastle.
package com.virgilsecurity.sdk.crypto;

/** A private key with its public key. */
public class VirgilKeyPair {
    private final VirgilPublicKey publicKey;
    private final VirgilPrivateKey privateKey;

    public VirgilKeyPair(final VirgilPublicKey publicKey, final VirgilPrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public VirgilPublicKey getPublicKey() {
        return publicKey;
    }

    public VirgilPrivateKey getPrivateKey() {
        return privateKey;
    }
}

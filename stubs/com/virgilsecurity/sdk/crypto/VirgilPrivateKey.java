// Stand-in for Virgil Security's crypto SDK, handing on to BouncyCastle.
package com.virgilsecurity.sdk.crypto;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;

/** A private key: one 32-byte seed giving an Ed25519 signing key and an X25519 decryption key. */
public class VirgilPrivateKey {
    final byte[] seed;
    final Ed25519PrivateKeyParameters signing;
    final X25519PrivateKeyParameters agreement;

    VirgilPrivateKey(final byte[] seed, final Ed25519PrivateKeyParameters signing,
                     final X25519PrivateKeyParameters agreement) {
        this.seed = seed;
        this.signing = signing;
        this.agreement = agreement;
    }
}

// Stand-in for Virgil Security's crypto SDK, handing on to BouncyCastle.
package com.virgilsecurity.sdk.crypto;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;

/** A public key: Ed25519 to verify signatures, X25519 to encrypt for its owner. */
public class VirgilPublicKey {
    final Ed25519PublicKeyParameters signing;
    final X25519PublicKeyParameters agreement;

    VirgilPublicKey(final Ed25519PublicKeyParameters signing, final X25519PublicKeyParameters agreement) {
        this.signing = signing;
        this.agreement = agreement;
    }
}

// Stand-in for Virgil Security's crypto SDK, handing on to BouncyCastle.
package com.virgilsecurity.sdk.crypto.exceptions;

/** The signature or the key given to verifySignature cannot be used. */
public class VerificationException extends CryptoException {
    public VerificationException(final Throwable cause) {
        super(cause);
    }
}

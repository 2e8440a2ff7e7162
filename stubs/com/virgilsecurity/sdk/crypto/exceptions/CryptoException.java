// Stand-in for Virgil Security's crypto SDK, handing on to BouncyCastle.
package com.virgilsecurity.sdk.crypto.exceptions;

/** Any failure of the crypto operations. */
public class CryptoException extends Exception {
    public CryptoException(final String message) {
        super(message);
    }

    public CryptoException(final Throwable cause) {
        super(cause);
    }
}

package com.elririx.claysdk.api.error;

/**
 * Error codes of the Clay SDK. Each has a fixed int value; forInt maps a value back, and any value
 * without its own code gives GENERIC_ERROR.
 */
public enum ClayErrorCode {

    /** Something failed that has no more specific code. */
    GENERIC_ERROR(1000),

    /** The API public key is null or empty. */
    EMPTY_API_PUBLIC_KEY(1001),

    /** The API public key is not Base64 or does not import as a public key. */
    INVALID_API_PUBLIC_KEY(1002),

    /** No private key is stored for the installation. */
    PRIVATE_KEY_IS_NULL_ERROR(1003),

    /** The stored private key is empty. */
    PRIVATE_KEY_IS_EMPTY_ERROR(1004),

    /** The stored private key does not import. */
    INVALID_PRIVATE_KEY_ERROR(1005),

    /** The mobile key is not Base64, or its signature does not verify. */
    INVALID_BASE64_MKEY(1006),

    /** The mobile key has no signature part, or its content is not a valid key. */
    INVALID_MKEY_ERROR(1007),

    /** The mobile key does not decrypt with the installation's private key. */
    DECRYPT_FAILED_ERROR(1008),

    /** Bluetooth could not be set up for opening (not supported, off, or not permitted). */
    JUSTIN_BLE_INITIALIZATION_KEY(1009);

    private final int value;

    ClayErrorCode(final int value) {
        this.value = value;
    }

    /**
     * @return the int value of this code
     */
    public int getValue() {
        return value;
    }

    /**
     * @param value an error code value
     * @return the code with this value, or GENERIC_ERROR when none has it
     */
    public static ClayErrorCode forInt(final int value) {
        for (final ClayErrorCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return GENERIC_ERROR;
    }
}

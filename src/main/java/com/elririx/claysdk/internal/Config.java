package com.elririx.claysdk.internal;

import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;

import config.BaseConfig;

/**
 * General settings.
 *
 */
public class Config extends BaseConfig {

    /** The Constant KEY_PK. */
    public static final String KEY_PK = "private_key";

    /** The Constant SHARED_PREFERENCES_LOCATION. */
    public static final String SHARED_PREFERENCES_LOCATION = "com.elririx.sdk.encrypted_data";

    /** Delimiter between the mobile key data and its signature. */
    public static byte[] a = "VIRGIL-DATA-SIGNATURE".getBytes(StandardCharsets.UTF_8);

    /**
     * Not meant to be instantiated.
     */
    public Config() {
        // throw null raises NullPointerException, so construction always fails and only the static
        // members are usable.
        throw null;
    }

    /**
     * Gets the key algorithm rsa.
     *
     * @return the key algorithm rsa
     */
    public static String getKeyAlgorithmRSA() {
        // Returns the Android keystore constant for RSA.
        return KeyProperties.KEY_ALGORITHM_RSA;
    }

    /**
     * Keystore Config.
     *
     */
    public static final class Keystore extends BaseConfig {

        /** The Constant ALIAS. */
        public static final String ALIAS = "com.elririx.sdk.privatekey";

        /** The Constant X500_PRINCIPAL_NAME. */
        public static final String X500_PRINCIPAL_NAME = "CN=Clay Solutions B.V., O=Android Authority, C=NL";

        /** The Constant KEY_LIFETIME. */
        public static final int KEY_LIFETIME = 50;

        /** The Constant TRANSFORMATION. */
        public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

        /** The Constant ANDROID_KEY_STORE. */
        public static final String ANDROID_KEY_STORE = "AndroidKeyStore";

        /**
         * Not meant to be instantiated.
         */
        public Keystore() {
            // throw null raises NullPointerException, so this class cannot be instantiated either.
            throw null;
        }

        /**
         * Checks if is supported.
         *
         * @return true, if is supported
         */
        public static boolean isSupported() {
            // Always true; no runtime check is made.
            return true;
        }
    }

}

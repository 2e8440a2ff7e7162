package com.elririx.claysdk.internal.shared_preferences;

/**
 * Storage of the private key of each installation ID.
 */
public interface ISharedPreferences {

    /**
     * @param installationId the installation id
     * @return the stored private key (Base64), or null when none is stored
     */
    String getPrivateKey(String installationId);

    /**
     * Stores the private key of the installation, replacing any earlier one.
     *
     * @param privateKey     the private key (Base64)
     * @param installationId the installation id
     */
    void savePrivateKey(String privateKey, String installationId);
}

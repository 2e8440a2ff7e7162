package com.elririx.claysdk.api;

import com.elririx.claysdk.api.error.ClayException;

/**
 * One installation's access to the Clay SDK.
 */
public interface IClaySDK {

    /**
     * @return the installation's public key, Base64 encoded
     * @throws ClayException when the installation's private key is missing or unusable
     */
    String getPublicKey() throws ClayException;

    /**
     * Opens the nearest lock over Bluetooth.
     */
    void openDoor(String mobileKey, ILockDiscoveryCallback callback) throws ClayException;

    /**
     * Opens a lock with the given method. Errors found before the lock is reached are thrown; the
     * later steps arrive through callback.
     */
    void openDoor(String mobileKey, ILockDiscoveryCallback callback, ClaySDK.OPENING_METHOD method)
            throws ClayException;
}

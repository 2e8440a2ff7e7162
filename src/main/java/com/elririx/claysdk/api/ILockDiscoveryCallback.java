package com.elririx.claysdk.api;

import com.elririx.claysdk.api.error.ClayException;

/**
 * Receives the steps of one door opening. Calls may come on any thread.
 */
public interface ILockDiscoveryCallback {

    /** A lock was found and the opening with it has started. */
    void onPeripheralFound();

    /** The lock accepted the mobile key and opened. */
    void onSuccess();

    /** The opening failed; no further call follows. */
    void onFailure(ClayException exception);
}

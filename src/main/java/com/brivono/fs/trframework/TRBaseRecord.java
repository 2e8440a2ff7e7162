/*
 * Empty abstract base adding nothing to BluetoothSupport for its subclasses.
 */
package com.brivono.fs.trframework;

import app.auth.BluetoothSupport;

public abstract class TRBaseRecord extends BluetoothSupport {

}

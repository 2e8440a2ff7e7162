/*
 * Callback invoked with the broker that a response belongs to.
 */
package com.brivono.fs.trframework;

public interface ResponseHandler
{

    public abstract void handleResponse(TRBroker broker);
}

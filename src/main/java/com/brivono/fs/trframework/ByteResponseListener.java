/*
 * Callback receiving an integer value together with a response byte array.
 */
package com.brivono.fs.trframework;

public interface ByteResponseListener {
	void onResponse(int i, byte[] response);
}

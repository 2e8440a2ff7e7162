/*
 * Callback that receives an integer status and the bytes that were read.
 */
package com.brivono.fs.trframework;

public interface ByteReadCallback {
    void onBytes(int status, byte[] bytes);
}

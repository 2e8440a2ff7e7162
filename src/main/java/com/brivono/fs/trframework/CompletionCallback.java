/*
 * Receives an error and a byte payload when an operation ends.
 */
package com.brivono.fs.trframework;

public interface CompletionCallback {
   void onComplete(TRError error, byte[] data);
}

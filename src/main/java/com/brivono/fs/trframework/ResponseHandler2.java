/*
 * Receives an operation's error together with its command state.
 */
package com.brivono.fs.trframework;

public interface ResponseHandler2 {
   void onResponse(TRError error, CommandState state);
}

/*
 * Starts a step on the given broker and reports its outcome to callback.
 */
package com.brivono.fs.trframework;

public interface CommandStarter {
   void execute2(TRBroker broker, IntCallback callback);
}

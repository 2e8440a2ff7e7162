/*
 * Receives a component version together with an integer value.
 */
package com.brivono.fs.trframework;

public interface VersionCallback {
   void onVersion(TRComponentVersion version, int value);
}

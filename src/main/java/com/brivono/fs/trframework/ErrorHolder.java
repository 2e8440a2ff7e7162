/*
 * Mutable holder for a single exception; the field starts null.
 */
package com.brivono.fs.trframework;

public final class ErrorHolder {
   public Exception error;
}

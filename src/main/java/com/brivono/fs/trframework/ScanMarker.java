/*
 * Empty marker interface with no methods; BaseScanSession implements it.
 */
package com.brivono.fs.trframework;

public interface ScanMarker {
}

/*
 * Empty interface that declares no methods; a type implements it only as a tag.
 */
package com.brivono.fs.trframework;

public interface TRMessageMarker {
}

/*
 * Empty abstract base type with no fields or methods of its own.
 */
package com.brivono.fs.trframework;

public abstract class AbstractRecord {
}

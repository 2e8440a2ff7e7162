/*
 * Empty JsonSerializable with no fields and no behaviour.
 */
package com.brivono.fs.trframework;

public final class NoOpCallback implements JsonSerializable {

    public NoOpCallback() {

    }
}

/*
 * Counter entry that also copies a 10-byte payload out of the data.
 */
package com.brivono.fs.trframework;

import binary.TRByteUtils;

public final class PayloadEntry extends CounterEntry {
    public final byte[] payload = new byte[10];

    public PayloadEntry() {
        super(12);
    }

    @Override
    public final void decode() {
        counter = TRByteUtils.readUInt16(1, data, 0);
        // Copies bytes 2 to 11, after the two counter bytes, so data needs at least 12 bytes.
        System.arraycopy(data, 2, payload, 0, payload.length);
    }
}

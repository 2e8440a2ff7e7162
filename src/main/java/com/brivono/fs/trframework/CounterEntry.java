/*
 * Protocol entry holding a 16-bit counter decoded from the first two bytes of data.
 */
package com.brivono.fs.trframework;

import binary.TRByteUtils;

public class CounterEntry extends ProtocolEntry {
    public int counter;

    public CounterEntry() {
        super(2);
    }

    public CounterEntry(int counter) {
        super(12);
    }

    @Override
    public void decode() {
        counter = TRByteUtils.readUInt16(1, data, 0);
    }
}

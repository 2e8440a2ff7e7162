/*
 * Six-byte protocol entry whose parse reads a 32-bit timestamp at offset 0, a one-byte value at 4
 * and an unsigned status byte at 5.
 */
package com.brivono.fs.trframework;

import util.TRByteUtils;

public final class ParsedEntry extends ProtocolEntry {
    public int status;
    public long timestamp;
    public int value;

    public ParsedEntry() {
        super(6);
    }

    @Override
    public void parse() {
        timestamp = TRByteUtils.readUInt32(1, data, 0);
        value = TRByteUtils.readUInt8(data, 4);
        status = data[5] & 0xFF;
    }
}

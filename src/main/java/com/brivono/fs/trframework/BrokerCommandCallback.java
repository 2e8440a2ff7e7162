/*
 * Chains broker command steps and reports a final int result to the wrapped callback, with its
 * behavior chosen by the kind given at construction. A prepared command arrives in onComplete.
 * Kind 0 sends it expecting bytes back and routes the reply to a CommandResponseHandler of kind 3.
 * Any other kind sends it expecting only a status and uses kind 5. When a step succeeds, onResult
 * builds a new packet from the session's first queued packet and sends it; a failure aborts the
 * broker. onBytes reports an error code or an empty reply through the callback.
 */
package com.brivono.fs.trframework;

import util.TRByteUtils;

public final class BrokerCommandCallback implements TRBrokerSession$PrepareCommandDelegate, IntCallback,
        ByteReadCallback {

    public final int kind;
    public final TRBroker broker;
    public final IntCallback callback;

    @Override
    public void onResult(int exitCode) {
        // A nonzero exit code aborts the whole broker operation instead of reporting to the
        // callback.
        if (exitCode != 0) {
            broker.abort(exitCode);
        } else {
            PacketWriter writer = new PacketWriter(11, 11);
            // Only the first queued packet is sent; the packets list must be non-empty here or
            // get(0) throws IndexOutOfBoundsException.
            writer.writeBytes((byte[]) broker.session.packets.get(0));
            broker.send(writer, callback);
        }
    }

    @Override
    public void onBytes(int exitCode, byte[] bytes) {
        if (exitCode != 0) {
            TRBroker.notifyResult(callback, exitCode);
        } else {
            // A null reply with a success code falls through to checkResult with a fixed code,
            // which decides what the callback receives.
            if (bytes != null) {
                byte recordType = bytes[2];
                TRByteUtils.readUInt32(1, bytes, 3);
                TRByteUtils.readTimestamp(bytes, 7);
                int length = bytes.length;
                int nameLength = 0;
                // the name is zero-terminated and starts at offset 11
                for (int index = 11; index < length && bytes[index] != 0; index++) {
                    nameLength++;
                }
                byte[] nameBytes = new byte[nameLength];
                System.arraycopy(bytes, 11, nameBytes, 0, nameLength);
                try {
                    new String(nameBytes, "UTF-8");
                } catch (Exception e) {}
                int offset;
                // Record format 3 puts the next field at the fixed offset 108; other formats place
                // it right after the zero-terminated name, so a 5-byte name gives 5 + 1 + 11 = 17.
                if (broker.session.recordFormat == 3) {
                    offset = 108;
                } else {
                    offset = nameLength + 1 + 11;
                }
                TRByteUtils.readUInt32(1, bytes, offset);
                offset += 4;
                TRByteUtils.readTimestamp(bytes, offset);
                // The position lies 4 bytes past the timestamp offset, and the four bytes from
                // there are read one by one.
                int position = offset + 2 + 2;
                byte fourth = bytes[position + 3];
                byte third = bytes[position + 2];
                byte second = bytes[position + 1];
                byte first = bytes[position + 0];
                int trackingCode = DKDownloadType.Tracking.code;
                System.currentTimeMillis();
                long ticks = broker.state.tickCount;
                int extraCode = DKDownloadType.Extra.code;
                throw null;
            }
            TRBroker.notifyResult(callback, broker.checkResult(39679));
        }
    }

    @Override
    public void onComplete(int exitCode, PacketWriter writer) {
        switch (kind) {
            case 0:
                if (exitCode != 0) {
                    TRBroker.notifyResult(callback, exitCode);
                } else {
                    broker.sendForBytes(writer, new CommandResponseHandler(broker, callback, 3));
                }
                break;
            default:
                if (exitCode != 0) {
                    // Unlike the kind 0 branch, the error goes straight to callback.onResult
                    // rather than through TRBroker.notifyResult.
                    callback.onResult(exitCode);
                } else {
                    broker.send(writer, new CommandResponseHandler(broker, callback, 5));
                }
                break;
        }
    }

    public BrokerCommandCallback(TRBroker trBroker, IntCallback c, int kind) {
        this.kind = kind;
        broker = trBroker;
        callback = c;

    }
}

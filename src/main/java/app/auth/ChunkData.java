/*
 * Serializable holder pairing an integer index with a byte-array payload, stored as passed.
 */
package app.auth;

import java.io.Serializable;

public final class ChunkData implements Serializable {
    public ChunkData(int idx, byte[] rawUuid) {
        this.index = idx;
        this.payload = rawUuid;
    }

    public int index;
    public byte[] payload;
}

package app.auth;

import codec.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-command framing state: input bytes split into 16-byte blocks, plus the counters that build
 * frame header bytes.
 */
public final class CommandState {

    public ReaderDevice device;
    public List vcards = new ArrayList<>();
    public int vcardIndex = 0;
    public boolean sent = false;
    public boolean ready;

    public byte protocolType;
    public byte opcode;
    public byte phase;
    public byte offset;
    public byte currentBlock;
    public byte blockIndex;

    public int blockCount;
    public int frameLength;
    public int timeoutMs;
    public int retryMs;

    public byte[] rxBuffer;
    public byte[] blockBuffer;
    public byte[] txBuffer;
    public byte[] responseBytes;
    public String cardId;

    public ArrayList commandIn;
    public ArrayList commandOut;

    public CommandState() {
        this.reset((byte) 0);
    }

    public CommandState(byte opcode, int timeout, int retry) {
        this.reset((byte) 1);
        this.timeoutMs = 5000;
        this.retryMs = 2000;
    }

    /**
     * Example: blockIndex 1, offset 0, currentBlock 2 gives 2 + 2 = 4. While blocks remain,
     * frameLength is result + 1 and the byte goes through ByteUtils.rotateLeft. On the last block
     * frameLength equals result.
     */
    public final byte computeFrameByte() {
        int base = (this.blockIndex - 1) * 2 + 2 + this.offset;
        byte result = (byte) (base + (this.currentBlock - 1) * 2);

        if (this.blockCount - this.currentBlock >= 1) {
            this.frameLength = result + 1;
            result = ByteUtils.rotateLeft(result, 7);
        } else {
            this.frameLength = result;
        }

        return result;
    }

    /**
     * Bytes accumulate until the next reset. Integer division means 40 bytes give 2 blocks, and
     * the last 8 are never counted. Null or empty input changes nothing.
     */
    public final void appendBlocks(byte[] data) {
        if (data != null && data.length != 0) {
            for (byte b : data) {
                this.commandIn.add(b);
            }

            this.blockCount = this.commandIn.size() / 16;
            this.currentBlock = 1;
        }
    }

    public final byte[] toOutputArray() {
        Object[] objArr = this.commandOut.toArray();
        byte[] res = new byte[objArr.length];
        for (int i = 0; i < objArr.length; i++) {
            res[i] = (Byte) objArr[i];
        }
        return res;
    }

    public final byte[] toInputArray() {
        Object[] objArr = this.commandIn.toArray();
        byte[] res = new byte[objArr.length];
        for (int i = 0; i < objArr.length; i++) {
            res[i] = (Byte) objArr[i];
        }
        return res;
    }

    /**
     * Block n covers bytes (n-1)*16 to (n-1)*16+15, so block 2 is bytes 16 to 31. This throws if
     * commandIn is shorter.
     */
    public final byte[] getCurrentBlock() {
        byte[] blockData = new byte[16];
        int offset = (this.currentBlock - 1) * 16;

        for (int i = offset; i < offset + 16; i++) {
            blockData[i - offset] = (Byte) this.commandIn.get(i);
        }

        return blockData;
    }

    /**
     * Also true when blockCount is 0.
     */
    public final boolean isLastBlock() {
        return this.blockCount - this.currentBlock < 1;
    }

    /**
     * protocolType -1 keeps secure mode off until a caller sets it.
     */
    public final void reset(byte opcode) {
        this.commandOut = new ArrayList();
        this.commandIn = new ArrayList();

        this.blockBuffer = new byte[16];
        this.txBuffer = new byte[16];

        this.offset = 0;
        this.blockIndex = 1;
        this.currentBlock = 1;
        this.frameLength = 0;

        this.sent = false;
        this.protocolType = -1;

        this.responseBytes = null;
        this.phase = 0;
        this.ready = false;
        this.opcode = opcode;

        this.timeoutMs = 3000;
        this.retryMs = 1000;
    }
}

/*
 * Holds the state of an encrypted, MAC-protected exchange keyed by cipherKey. verifyMac decrypts a
 * response, stores its first 16 plaintext bytes in generator and checks that its last 16 match
 * sendBuffer. deriveSessionKeys then MACs generator and sendBuffer under cipherKey into sendKey
 * and recvKey. buildFrame uses those session keys and the two counters to encrypt a window of a
 * server-name buffer and append a MAC, so it relies on keys derived first.
 */
package app.auth;

import android.content.Context;

import app.util.ByteUtils;

public final class SecureChannel {

    public Context context;
    public byte[] cipherKey = new byte[16];

    public byte[] generator = new byte[16];
    public byte[] sendBuffer = new byte[16];
    public byte[] auxBuffer = new byte[16];
    public byte[] recvIv = new byte[16];

    /**
     * Both counters are written as 16-bit big-endian values into the IV and the MAC header;
     * sendCounter rises once per buildFrame call.
     */
    public int sendCounter = 0;
    public int recvCounter = 0;

    public byte[] sendKey = new byte[16];
    public byte[] recvKey = new byte[16];
    public String serverName;

    public SecureChannel(Context context) {
        this.context = context;
    }

    public boolean verifyMac(byte[] cipheredPayload) {
        boolean verified = true;

        // Drop the header byte, decrypt and compare the second half with the sent buffer
        byte[] resp = new byte[32];
        byte[] respPayloadWithHeader = new byte[33];
        // A response is one header byte followed by two 16-byte cipher blocks; null or shorter
        // input fails before any decryption.
        if (cipheredPayload == null || cipheredPayload.length < 33) {
            return false;
        }
        System.arraycopy(cipheredPayload, 1, resp, 0, 32);
        byte[] respPlainPayload = CryptoUtil.decrypt(cipherKey, resp, recvIv, "/NoPadding");
        // generator is overwritten even when the comparison below fails.
        System.arraycopy(respPlainPayload, 0, generator, 0, 16);
        System.arraycopy(respPlainPayload, 0, respPayloadWithHeader, 1, 32);
        if (respPayloadWithHeader != sendBuffer) {

            if (sendBuffer == null || sendBuffer.length < 16) {
                verified = false;
            } else {
                // Plaintext bytes 16-31 sit at 17-32 after the one-byte shift and must equal
                // sendBuffer's first 16 bytes; a sendBuffer shorter than 16 fails the check.
                for (int i = 0; i < 16; i++) {
                    if (respPayloadWithHeader[i + 17] != sendBuffer[i + 0]) {
                        verified = false;
                        break;
                    }
                }
            }
        }
        return verified;
    }

    public byte[] buildFrame(byte[] request, String serverName) {
        // A request needs at least five bytes: the command byte 'm', two offset bytes and two
        // length bytes.
        if (request == null || request.length < 5 || request[0] != ((char) 'm')) {
            return null;
        }

        // Prepare auxiliary buffer
        byte[] auxbuffer = new byte[48];

        // The server name's bytes fill the start of a zeroed 48-byte buffer, and the requested
        // window is read from that buffer.
        byte[] mac = ByteUtils.toBytes(serverName);
        System.arraycopy(mac, 0, auxbuffer, 0, mac.length);
        // Incremented before validation, so rejected requests still advance the counter.
        sendCounter++;
        byte[] secBuffer;

        // Retrieve offset
        int offset = (byte) (request[1] << 8) + request[2];

        // Retrieve length
        int length = (length = (request[3] << 8));
        length += (request[4]);

        // offset is request[2] read as a signed byte, because the cast of request[1] << 8 keeps
        // only zero bits. length is request[3] * 256 plus the signed request[4]. The window must
        // fit inside the server name and the 48-byte buffer, otherwise the single byte 0x7E is
        // returned.
        if (mac.length < length) {
            return new byte[]{0x7E};
        }

        if (offset < 0 || length < 0 || offset > auxbuffer.length - length) {
            return new byte[]{0x7E};
        }

        // The payload rounds up to whole 16-byte blocks, plus one header byte and 16 MAC bytes:
        // length 20 gives 32 + 17 = 49, length 32 also gives 49, and length 0 gives 17.
        int dist = length % 0b10000;
        secBuffer = new byte[dist == 0x00 ?
                ((length / 0b10000)) * 0b10000 + 17 :
                (((length / (0b10000)) + 1) * (0b10000)) + 17];

        // Copy payload to the start of a block-aligned buffer
        byte[] tempBuffer = new byte[secBuffer.length - 17];
        System.arraycopy(auxbuffer, offset, tempBuffer, 0, length);

        // Encode payload with padding byte
        if (dist != 0x00) {
            // An unaligned payload gets 0x80 after the data and zeros to the block end; an aligned
            // one gets no padding.
            tempBuffer[length] = (byte) 0x80;
        }

        byte[] respIv = new byte[16];
        for (int k = 0; k < 16; k++) {
            respIv[k] = 0;
        }

        // The IV seed is 0x55, 0xAA, then recvCounter and sendCounter as big-endian 16-bit values,
        // then ten zero bytes; it is enciphered under sendKey to form the IV actually used.
        respIv[0] = 0x55;
        respIv[1] = (byte) 0xAA;

        respIv[2] = (byte) (recvCounter >> 8);
        respIv[3] = (byte) ((byte) recvCounter >>> (0 * (Byte.SIZE / 2)));

        respIv[4] = (byte) (sendCounter >> 8);
        respIv[5] = (byte) ((byte) sendCounter >>> (0 * (Byte.SIZE / 2)));

        // Encipher payload using the exchange key
        byte[] aesIv = CryptoUtil.encryptBlock(sendKey, respIv);
        byte[] encBuffer = CryptoUtil.encrypt(sendKey, tempBuffer, aesIv, "/NoPadding");


        // Update destination buffer with response header
        secBuffer[0] = 0x00;

        // Prepare buffer with hash of header + encrypted buffer
        byte[] tempBuf = new byte[encBuffer.length + 1 + 2 + 2];

        // The MAC, keyed by recvKey, covers the header byte, sendCounter and recvCounter (the
        // reverse of their order in the IV), then the ciphertext.
        tempBuf[0] = secBuffer[0];
        tempBuf[1] = (byte) (sendCounter >> 8);
        tempBuf[2] = (byte) ((byte) sendCounter >>> (0 * (Byte.SIZE / 2)));

        tempBuf[3] = (byte) (recvCounter >> 8);
        tempBuf[4] = (byte) ((byte) recvCounter >>> (0 * (Byte.SIZE / 2)));

        System.arraycopy(encBuffer, 0, tempBuf, 5, encBuffer.length);
        // Compute MAC value of respHeaderPayload against the key
        byte[] macHeaderPayload = BluetoothSupport.mac(recvKey, tempBuf);
        System.arraycopy(encBuffer, 0, secBuffer, 1, encBuffer.length);
        // The frame is the header byte 0x00, the ciphertext, then the MAC's first 16 bytes.
        System.arraycopy(macHeaderPayload, 0, secBuffer, 1 + encBuffer.length, 16);

        return secBuffer;
    }

    public void deriveSessionKeys() {
        byte[] keyMaterial = new byte[32];
        // Both keys MAC the same 32 bytes under cipherKey in opposite orders: generator then
        // sendBuffer for sendKey, sendBuffer then generator for recvKey. The second pair of copies
        // overwrites both halves, so nothing is left from the first.
        System.arraycopy(generator, 0, keyMaterial, 0, 16);
        System.arraycopy(sendBuffer, 0, keyMaterial, 16, 16);
        sendKey = BluetoothSupport.mac(cipherKey, keyMaterial);
        System.arraycopy(generator, 0, keyMaterial, 16, 16);
        System.arraycopy(sendBuffer, 0, keyMaterial, 0, 16);
        recvKey = BluetoothSupport.mac(cipherKey, keyMaterial);
    }
}

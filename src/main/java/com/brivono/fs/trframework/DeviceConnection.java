/*
 * Holds one scanned broker device's advertisement data and derives its access capabilities from
 * it. parse clears the derived fields. When the advertised service list contains A7FE, it reads a
 * version and protocol entries from the payload and copies sequence, flags and status from valid
 * parsed entries. decodeFields then reads the dot-separated device name for a decimal sequence, a
 * hex timestamp and a Base64 summary. The flags from parse drive getAccessMode and the lock check,
 * and through them canConnect, canPair, canSync and isActionable, so those answers reflect the
 * last payload parsed.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;
import android.util.Base64;

import binary.TRByteUtils;
import bits.ErrorDisplay;
import app.auth.AppSettings;
import app.camera.session.BitUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public final class DeviceConnection extends BrokerDevice {
    /**
     * -1 after parse until a parsed entry or the device name supplies a value; hasTimestamps
     * treats -1 as absent.
     */
    public long sequence;
    public long timestamp;
    public int flags;
    public int status;
    public int version;
    /**
     * Protocol entries from the last payload of two or more bytes, otherwise null; getPayloadBytes
     * and getCounter return null when it is null.
     */
    public ArrayList entries;
    public String rawData;
    public String encodedPayload;
    /**
     * Read from the first decoded summary byte; the three values below are decoded only when it is
     * zero.
     */
    public int checksumStatus;
    public int firstValue;
    public int secondValue;
    public int thirdValue;

    public DeviceConnection() {
    }

    public DeviceConnection(BluetoothDevice bluetoothDevice, int configuredAccessMode, byte[] header) {
        super(bluetoothDevice, configuredAccessMode, header);
    }

    @Override
    public final void parse(byte[] payload) {
        // Clearing first means a payload without the A7FE header, or with fewer than two bytes,
        // leaves no values from an earlier advertisement. checksumStatus and the three summary
        // values are not cleared here; decodeFields resets them.
        this.sequence = -1;
        this.timestamp = -1;
        this.flags = -1;
        this.status = -1;
        this.version = -1;
        this.entries = null;
        this.rawData = null;
        this.encodedPayload = null;

        if(this.hasValidHeader() == false) {
            return;
        }
        // A payload of zero or one byte skips parsing, leaving version at -1 and entries null.
        if (payload.length >= 2) {
            this.version = TRByteUtils.readUInt16(0, payload, 0);
            this.entries = TRByteUtils.parseEntries(payload);
            Iterator it = this.entries.iterator();
            // Each valid ParsedEntry overwrites the three fields, so when several are present the
            // last one in list order wins; invalid entries and other entry types are skipped.
            while (it.hasNext()) {
                ProtocolEntry entry = (ProtocolEntry) it.next();
                if (entry.valid == false || (entry instanceof ParsedEntry) == false) {
                    continue;
                } else {
                    ParsedEntry parsed = (ParsedEntry) entry;
                    this.sequence = parsed.sequence;
                    this.flags = parsed.flags;
                    this.status = parsed.status;
                }
            }
        }
    }

    @Override
    public final void decodeFields() {
        super.decodeFields();
        try {
            this.rawData = getName();
            if (this.rawData != null && this.rawData.length() > 0) {
                // The dot is escaped because split takes a regex. For example "42.0000000A" gives
                // two pieces: 42 and a hex string of four bytes. With no third piece the summary
                // fields keep their earlier values.
                String[] pieces = this.rawData.split("\\.");
                if (pieces.length >= 2) {

                    // The name fills the sequence only when parse left it at -1 or 0. A prefix
                    // that is not a decimal integer leaves it at 0 instead of -1, because the
                    // reset to 0 happens before parsing.
                    if (this.sequence <= 0) {
                        this.sequence = 0;
                        try {
                            this.sequence = Integer.parseInt(pieces[0], 10);
                        } catch (Exception ex) {
                        }
                    }

                    // A null result or fewer than four decoded bytes leaves timestamp unchanged,
                    // which is -1 after parse.
                    byte[] timebytes = TRByteUtils.hexToBytes(pieces[1]);
                    if (timebytes != null && timebytes.length >= 4) {
                        this.timestamp = TRByteUtils.readUInt32(1, timebytes, 0);
                    }

                    if (pieces.length >= 3) {
                        this.encodedPayload = pieces[2];
                        // Reset before decoding so a short or flagged summary reports zeros rather
                        // than values from an earlier name.
                        this.checksumStatus = 0;
                        this.firstValue = 0;
                        this.secondValue = 0;
                        this.thirdValue = 0;
                        byte[] data = Base64.decode(this.encodedPayload, Base64.DEFAULT);

                        // At least six bytes are required, although decodeSummary reads only bytes
                        // 0 to 4.
                        if (data != null && data.length >= 6) {
                            this.checksumStatus = TRByteUtils.highNibble(data, 0);
                            if (this.checksumStatus == 0) {
                                this.decodeSummary(data);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * True when temporarily locked, or when getAccessMode returns 1, which is also its fallback
     * when no value matches.
     */
    public final boolean isActionable() {
        return this.isTemporarilyLocked() ?
                true : (this.getAccessMode() != 1 ?
                false : true);

    }

    /**
     * A temporary lock allows connecting even though it blocks pairing and syncing. Otherwise the
     * mode is mapped through AccessModeTable.map: cases 1 to 3 allow connecting, while case 4 and
     * any unmapped value do not.
     */
    public final boolean canConnect() {
        if (this.isTemporarilyLocked()) {
            return true;
        }
        switch (AccessModeTable.map[BitUtils.ordinal(getAccessMode())]) {
            case 1:
                return true;
            case 2:
                return true;
            case 3:
                return true;
            case 4:
                return false;
        }
        return false;
    }

    /**
     * Only mapped cases 2 and 3 allow pairing.
     */
    public final boolean canPair() {
        if (this.isTemporarilyLocked()) {
            return false;
        }
        switch (AccessModeTable.map[BitUtils.ordinal(getAccessMode())]) {
            case 2:
                return true;
            case 3:
                return true;
        }
        return false;
    }

    /**
     * Only mapped cases 3 and 4 allow syncing, so case 3 is the only one that permits connecting,
     * pairing and syncing together.
     */
    public final boolean canSync() {
        if (this.isTemporarilyLocked()) {
            return false;
        }
        switch (AccessModeTable.map[BitUtils.ordinal(getAccessMode())]) {
            case 4:
                return true;
            case 3:
                return true;
        }
        return false;
    }

    /**
     * The values sit one nibble off the byte grid because the first nibble of byte 0 holds
     * checksumStatus. firstValue packs the low nibble of byte 0 with highNibble of byte 1, and the
     * low nibble of byte 1 with highNibble of byte 2, into two bytes read as UInt16. secondValue
     * and thirdValue each join one byte's low nibble with highNibble of the next. Bytes 0 to 4 are
     * read, so data needs at least five.
     */
    public final void decodeSummary(byte[] data) {
        byte scratch1 = (byte) (((byte) (data[0] & 255)) & 15);
        byte scratch2 = TRByteUtils.highNibble(data, 1);
        byte scratch3 = (byte) (((byte) (data[1] & 255)) & 15);
        byte scratch4 = TRByteUtils.highNibble(data, 2);
        int value;
        byte[] bytes = new byte[2];
        value = TRByteUtils.joinNibbles(scratch1, scratch2);
        TRByteUtils.putByte(bytes, 0, value);

        value = TRByteUtils.joinNibbles(scratch3, scratch4);
        TRByteUtils.putByte(bytes, 1, value);
        this.firstValue = TRByteUtils.readUInt16(1, bytes, 0);

        byte scratch5 = (byte) (((byte) (data[2] & 255)) & 15);
        byte scratch6 = TRByteUtils.highNibble(data, 3);
        value = TRByteUtils.joinNibbles(scratch5, scratch6);
        this.secondValue = value;

        byte scratch7 = (byte) (((byte) (data[3] & 255)) & 15);
        byte scratch8 = TRByteUtils.highNibble(data, 4);
        value = TRByteUtils.joinNibbles(scratch7, scratch8);
        this.thirdValue = value;
    }

    public final boolean hasFlag(int mask) {
        return ErrorDisplay.isSet(this.flags, mask);
    }

    public final boolean hasExtendedFlag() {
        return hasFlag(128);
    }

    public final boolean isTemporarilyLocked() {
        return hasFlag(64);
    }

    /**
     * Only -1 counts as missing, so a sequence of 0 set by decodeFields still passes.
     */
    public final boolean hasTimestamps() {
        return this.sequence == -1 || this.timestamp == -1 ? false : true;
    }

    public final int getAccessMode() {
        int mode = 1;
        // Bits 4 and 5 of flags (mask 48) give a value from 0 to 3. For example, flags 0x20 yields
        // 2, and the -1 left by parse yields 3. The entry from BitUtils.values(4) whose ordinal
        // matches is returned; 1 is kept if none matches.
        int avtValue = (this.flags & 48) >> 4 & 3;
        for (int av : BitUtils.values(4)) {
            if (BitUtils.ordinal(av) == avtValue) {
                mode = av;
                break;
            }
        }

        return mode;
    }

    /**
     * Returns the data of the first PayloadEntry; later payload entries are ignored, and null
     * means entries is null or holds none.
     */
    public final byte[] getPayloadBytes() {
        byte[] data = null;
        if (this.entries != null) {
            Iterator it = this.entries.iterator();
            while (it.hasNext()) {
                ProtocolEntry entry = (ProtocolEntry) it.next();
                if (entry instanceof PayloadEntry) {
                    data = ((PayloadEntry) entry).data;
                    break;
                }
            }
        }
        return data;
    }

    /**
     * Returns the value of the first CounterEntry, or null when entries is null or holds none.
     */
    public final Integer getCounter() {
        Integer counter = null;
        if (this.entries != null) {
            Iterator it = this.entries.iterator();
            while (it.hasNext()) {
                ProtocolEntry entry = (ProtocolEntry) it.next();
                if (entry instanceof CounterEntry) {
                    counter = ((CounterEntry) entry).value;
                    break;
                }
            }
        }
        return counter;
    }

    /**
     * Case-insensitive search for A7FE among the advertised service UUIDs; a null list gives
     * false.
     */
    public final boolean hasValidHeader() {
        boolean ret = false;
        if (this.serviceUuids != null) {
            Iterator it = this.serviceUuids.iterator();
            while (it.hasNext()) {
                if (((String) it.next()).equalsIgnoreCase("A7FE")) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public final String toString() {
        try {
            // The sequence prints in decimal and the timestamp in hex, so an unset timestamp of -1
            // appears as ffffffffffffffff.
            return String.format(Locale.US, "%s, %s, %d, %s, %d, %x", new Object[]{getAddress(), getName(), Integer.valueOf(rssi), AppSettings.describe(this.scanRecord), Long.valueOf(this.sequence), Long.valueOf(this.timestamp)});
        } catch (Exception ex) {
            // Any formatting failure, for example from describing the scan record, falls back to
            // the inherited text.
            return super.toString();
        }
    }
}

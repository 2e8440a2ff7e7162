/*
 * Holds one access card record: hex-encoded name and conference name, a hex options string whose
 * first two bytes are read as bit flags, the card data, two secret fields, and visitor schedule
 * and bookkeeping fields. Data and secrets pass through CryptoUtil with a key that deriveKey
 * rebuilds on every call from a device key joined to the card id, so the id must be set before
 * anything encrypted is stored or read. Options must be set before setData, because the header's
 * bit 0 decides whether data is stored in the clear or encrypted. createVcard builds a default
 * card whose data carries a 4-byte signature over generated credentials and device info.
 */
package com.evrivo.developmentkit;

import android.content.ContentValues;
import android.content.Context;

import java.util.Objects;

import app.auth.BluetoothSupport;
import app.auth.CryptoUtil;
import app.auth.DeviceKeyDeriver;
import app.auth.VcardDatabase;
import app.split.SplitWorker;

import util.ByteUtils;
import calc.CharIndexer;
import parse.ResponseParser;
import text.StringBuilderUtils;

public class Vcard {
    /**
     * Card id, appended to the device key in deriveKey, so changing it changes the key used for
     * data and both secrets.
     */
    public String id = "";
    /**
     * Kept as hex; getConfNameASCII decodes it and caches the result in confNameAscii.
     */
    public String confName = "";
    public String name = "";
    /**
     * Stored form of the card data: as given when options header bit 0 is set, otherwise
     * ciphertext from setData, so read it through getData.
     */
    public String data = "";
    /**
     * Hex text; characters 0-1 are the header byte and 2-3 the flags byte read by the canDisplay
     * and is methods.
     */
    public String options = "";
    public String siteCode = "";
    /**
     * Written by setDataByMode modes 0 and 2; decryptData reverses it only if it was stored
     * encrypted.
     */
    public String secretData = "";
    public String secretKey = "";
    public String uuid;
    public String originatingServer;
    /**
     * Cache of the decoded confName; null means not yet decoded, and setConfName resets it so the
     * cache never outlives a change.
     */
    public String confNameAscii;
    public String nameAscii;
    /**
     * Comma-separated: field 0 is the start time used by getTimeToBegin and isEarlierThanStart,
     * field 2 is returned by getVisitorTime; null or empty means not a visitor.
     */
    public String visitorSchedule;
    /**
     * Stays -1 until setDataByMode records which secret field it last wrote (0, 1 or 2).
     */
    public int dataMode = -1;
    public int index = 1;
    public int type = 0;
    public int status;
    public int remotesPosition;
    public int transferable = 0;
    public int state;
    public static final String DEFAULT_SITE_CODE;
    public static final String DEFAULT_NAME;
    public static final String DEFAULT_CONF_NAME;
    public static final String DEFAULT_CONF_NAME_ASCII;
    public static final String DEFAULT_OPTIONS;
    public static final String SECONDARY_OPTIONS;
    public static final String DATA_PREFIX;
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_CSN = 1;
    public static final int TYPE_CSN_PLUS = 2;
    public static final int TYPE_ONLINE = 3;

    static {
        // Default values are assembled from positions in the shared character table.
        int[] siteCodeIndexes = {CharIndexer.indexAt(51, 15, 3), CharIndexer.indexAt(35, 14, 3),
                CharIndexer.offsetIndex(33, 1, 3), CharIndexer.offsetIndex(36, 1, 2)};
        char[] siteCodeChars = ByteUtils.charTable();
        StringBuilder siteCodeBuilder = new StringBuilder(100);
        for (int a = 0; a < 4; a++) {
            siteCodeBuilder.append(siteCodeChars[siteCodeIndexes[a]]);
        }
        DEFAULT_SITE_CODE = siteCodeBuilder.toString();

        int[] nameIndexes = {CharIndexer.indexAt(51, 15, 3), CharIndexer.indexAt(135, 15, 1),
                CharIndexer.indexAt(51, 15, 3), CharIndexer.indexAt(17, 15, 2),
                CharIndexer.indexAt(55, 16, 0), CharIndexer.indexAt(72, 16, 3),
                CharIndexer.indexAt(55, 16, 0), CharIndexer.indexAt(17, 15, 2),
                CharIndexer.indexAt(70, 15, 0), CharIndexer.indexAt(15, 14, 2),
                CharIndexer.indexAt(17, 15, 2), CharIndexer.indexAt(100, 7, 1),
                CharIndexer.indexAt(55, 16, 0), CharIndexer.indexAt(26, 8, -1),
                CharIndexer.indexAt(55, 16, 0), CharIndexer.indexAt(70, 15, 0),
                CharIndexer.indexAt(55, 16, 0), CharIndexer.indexAt(72, 16, 3),
                CharIndexer.indexAt(55, 16, 0), ByteUtils.charOffset(100) * 7,
                CharIndexer.indexAt(55, 16, 0), CharIndexer.indexAt(51, 15, 3),
                CharIndexer.indexAt(70, 15, 0), CharIndexer.indexAt(15, 14, 2),
                CharIndexer.indexAt(17, 15, 2), CharIndexer.indexAt(72, 16, 3),
                CharIndexer.indexAt(17, 15, 2), CharIndexer.indexAt(17, 15, 2)};
        char[] nameChars = ByteUtils.charTable();
        StringBuilder nameBuilder = new StringBuilder(100);
        for (int b = 0; b < 28; b++) {
            nameBuilder.append(nameChars[nameIndexes[b]]);
        }
        // Name and conference name are upper-cased after assembly, so the per-index table lookups
        // alone do not fix their case.
        DEFAULT_NAME = nameBuilder.toString().toUpperCase();

        int[] confNameIndexes = {CharIndexer.indexAt(17, 15, 2), CharIndexer.indexAt(135, 15, 1),
                CharIndexer.indexAt(55, 16, 0), CharIndexer.offsetIndex(26, 8, 1),
                CharIndexer.indexAt(55, 16, 0), CharIndexer.indexAt(140, 7, 2),
                CharIndexer.indexAt(55, 16, 0), CharIndexer.indexAt(55, 16, 0),
                CharIndexer.indexAt(70, 15, 0), CharIndexer.indexAt(15, 14, 2),
                CharIndexer.indexAt(17, 15, 2), CharIndexer.indexAt(100, 7, 1),
                CharIndexer.indexAt(55, 16, 0), CharIndexer.offsetIndex(26, 8, 1),
                CharIndexer.indexAt(55, 16, 0), CharIndexer.indexAt(70, 15, 0),
                CharIndexer.indexAt(55, 16, 0), CharIndexer.indexAt(72, 16, 3),
                CharIndexer.indexAt(55, 16, 0), ByteUtils.charOffset(100) * 7,
                CharIndexer.indexAt(55, 16, 0), CharIndexer.indexAt(51, 15, 3),
                CharIndexer.indexAt(70, 15, 0), CharIndexer.indexAt(15, 14, 2),
                CharIndexer.indexAt(17, 15, 2), CharIndexer.indexAt(72, 16, 3),
                CharIndexer.indexAt(17, 15, 2), CharIndexer.indexAt(17, 15, 2)};
        char[] confNameChars = ByteUtils.charTable();
        StringBuilder confNameBuilder = new StringBuilder(100);
        for (int c = 0; c < 28; c++) {
            confNameBuilder.append(confNameChars[confNameIndexes[c]]);
        }
        DEFAULT_CONF_NAME = confNameBuilder.toString().toUpperCase();

        // Decoded text of the default conference name, the value verifyChecksum compares against.
        DEFAULT_CONF_NAME_ASCII = ResponseParser.hexToAscii(DEFAULT_CONF_NAME).toUpperCase();

        int[] optionsIndexes = {CharIndexer.indexAt(15, 14, 2), CharIndexer.indexAt(35, 14, 3)};
        char[] optionsChars = ByteUtils.charTable();
        StringBuilder optionsBuilder = new StringBuilder(100);
        for (int d = 0; d < 2; d++) {
            optionsBuilder.append(optionsChars[optionsIndexes[d]]);
        }
        DEFAULT_OPTIONS = optionsBuilder.toString();

        int[] secondaryIndexes = {CharIndexer.indexAt(72, 16, 2), CharIndexer.indexAt(35, 14, 3)};
        char[] secondaryChars = ByteUtils.charTable();
        StringBuilder secondaryBuilder = new StringBuilder(100);
        for (int e = 0; e < 2; e++) {
            secondaryBuilder.append(secondaryChars[secondaryIndexes[e]]);
        }
        SECONDARY_OPTIONS = secondaryBuilder.toString();

        int[] prefixIndexes = {CharIndexer.indexAt(15, 14, 2), CharIndexer.indexAt(15, 14, 2),
                CharIndexer.indexAt(15, 14, 2), CharIndexer.indexAt(17, 15, 2)};
        char[] prefixChars = ByteUtils.charTable();
        StringBuilder prefixBuilder = new StringBuilder(100);
        for (int f = 0; f < 4; f++) {
            prefixBuilder.append(prefixChars[prefixIndexes[f]]);
        }
        DATA_PREFIX = prefixBuilder.toString();
    }

    /**
     * Sets options before setData, since setData does nothing on empty options and reads the
     * header bit to choose plain or encrypted storage. When silent is false, two random hex bytes
     * are appended to the credentials before encoding, which changes the signed input and so the
     * stored signature.
     */
    public static Vcard createVcard(Context context, boolean silent) {
        Vcard vcard = new Vcard();
        vcard.setName(DEFAULT_NAME);
        vcard.setConfName(DEFAULT_CONF_NAME);
        vcard.setSiteCode(DEFAULT_SITE_CODE);
        vcard.setOptions(DEFAULT_OPTIONS);

        // keys, the hex of a generated key, ends up in secretKey; key, derived by SplitWorker(4)
        // from the context, is both the signing key and the value put in secretData.
        byte[] math_keys = ByteUtils.generateKey();
        String keys = ByteUtils.toHex(math_keys);

        byte[] server_encrypted = new SplitWorker(4).deriveKey(context);
        String key = ByteUtils.toHex(server_encrypted);
        StringBuilder creds = new StringBuilder();
        byte[] bufferCreds;
        int inverseIndex;
        int blockRandom = CryptoUtil.nextInt();
        // Math.abs leaves Integer.MIN_VALUE negative, and the product below can overflow int, so
        // iterator is not guaranteed non-negative.
        blockRandom = Math.abs(blockRandom);
        int iterator = Math.abs(blockRandom * Math.abs(CryptoUtil.nextInt()));
        CryptoUtil.nextInt();
        byte indexs = CryptoUtil.nextByte();
        // Build a 32 byte credential buffer whose first 16 bytes feed the data signature.
        bufferCreds = new byte[32];
        bufferCreds[13] = (byte) 39;
        if (iterator >= 105) {
            if (iterator > Math.pow(63, 2)) {
                bufferCreds[6] = (byte) CharIndexer.scale((2 * iterator) + 1, 2.0, 1.0, bufferCreds[6]);
                iterator++;
            } else if (iterator % 2 == CharIndexer.remainder(indexs * indexs, 1 + indexs, 1 + indexs, 4)) {
                bufferCreds[1] = (byte) CharIndexer.scale((2 * iterator) + 1, 2.0, 1.0, bufferCreds[1]);
            }
        }
        bufferCreds[10] = (byte) 46;
        inverseIndex = iterator + 1 + 1;
        iterator = iterator + inverseIndex;

        bufferCreds[0] = (byte) (indexs / inverseIndex);

        bufferCreds[CryptoUtil.boundIndex(iterator)] = (byte) (130 + 8 + 5 + CryptoUtil.wrapIndex(inverseIndex));
        bufferCreds[5] = (byte) (94 + bufferCreds[CryptoUtil.boundIndex(iterator)]);

        bufferCreds[7] = (byte) (-17 + 7);
        for (int ms_s = 0; ms_s < 3; ms_s++) {
            if (inverseIndex < 105) {
                iterator++;
            } else {
                if (inverseIndex > Math.pow(63, 2)) {
                    bufferCreds[6] = (byte) CharIndexer.scale((2 * inverseIndex) + 1, 2.0, 1.0, bufferCreds[6]);
                    inverseIndex++;
                } else if (inverseIndex % 2 == CharIndexer.remainder(indexs * indexs, 1 + indexs, 1 + indexs, 4)) {
                    bufferCreds[1] = (byte) CharIndexer.scale((2 * inverseIndex) + 1, 2.0, 1.0, bufferCreds[1]);
                }
            }
            // For non-negative inverseIndex, % 16 + 16 lands in indexes 16-31, outside the 16
            // signed bytes; Java keeps the sign of %, so a negative value lands in 1-16 instead,
            // e.g. -5 gives 11.
            bufferCreds[inverseIndex % (0x08 + 0x08)  + (0x08 + 0x08)] = (byte) ((inverseIndex * indexs) + blockRandom
            );
        }
        bufferCreds[11] = (byte) (30 + 30 + 38);

        bufferCreds[CryptoUtil.mixIndex(blockRandom, inverseIndex)] = '1';
        bufferCreds[2] = (byte) (21 + bufferCreds[CryptoUtil.boundIndex(iterator)]);

        bufferCreds[CryptoUtil.wrapIndex(iterator)] = -27;

        bufferCreds[CryptoUtil.byteIndex(indexs) + (CryptoUtil.byteIndex(inverseIndex))] = (byte) (45 + bufferCreds[CryptoUtil.pairIndex(blockRandom, iterator) - 1]);

        int num2;
        try {
            int index = iterator * inverseIndex;
            index -= iterator;

            // If boundIndex(blockRandom) returns 0, the division throws ArithmeticException and
            // the catch block writes its own bytes instead.
            num2 = index / CryptoUtil.boundIndex(blockRandom);
            if (num2 == (0x08 + 0x04)) {
                int value = 0;
                while (inverseIndex > 0) {
                    // The compound assignment casts back to int, so value stays 0 while
                    // inverseIndex exceeds 1 and becomes 1 when it reaches 1; the writes thus
                    // leave byte 0 at 1 and the bytes written before it at 0.
                    value += 1 / Math.pow(inverseIndex, 4);
                    inverseIndex = inverseIndex - 1;
                    bufferCreds[inverseIndex % 32] = (byte) value;
                }
                if (CharIndexer.blend(Math.pow(3.14f, 4) / 90, value, 100.0, 100.0) < 1) {
                    iterator = (int) (-1 / Math.pow((inverseIndex * 2) + 1, 2));
                }
            }
        } catch (Exception ex) {

            bufferCreds[CryptoUtil.pairIndex(inverseIndex, iterator)] = -13;
            bufferCreds[4] = (byte) -83;
            bufferCreds[9] = bufferCreds[CryptoUtil.wrapIndex(inverseIndex)];
        }

        // Overwrites byte 1 with byte 3 minus 132, after every earlier write to byte 1.
        bufferCreds[1] = (byte) (bufferCreds[3] - (48 + 42 + 20 + 22));

        bufferCreds[CryptoUtil.mixIndex(blockRandom, iterator) * 2] =
                bufferCreds[CryptoUtil.mixIndex(indexs, iterator)];

        // Byte 15, the last signed byte, is set to 52.
        bufferCreds[(8 + 4) + (2 + 1)] = (22 + 8 + 15+7);

        // Only bytes 0-15 are hex-encoded, giving 32 hex characters ahead of the device info.
        String credsString = ByteUtils.toHex(ByteUtils.copyRange(bufferCreds, 0, 16));
        creds.append(credsString);

        String visitor_info_reverse = BluetoothSupport.getDeviceInfo(context);

        creds.append(visitor_info_reverse);
        String creds_string = creds.toString();

        if (!silent) {
            String reversed = StringBuilderUtils.newBuilder(creds_string).append(ByteUtils.randomHex(2)).toString();
            creds_string = reversed;
        }

        String calculated = ByteUtils.encode(creds_string);

        byte[] calculatedArray = CryptoUtil.sign(key, calculated);

        // Only the first 4 signature bytes are kept; as 8 hex characters they follow DATA_PREFIX
        // in data, which setData encrypts unless header bit 0 is set.
        byte[] maskArray4Byte = ByteUtils.copyRange(calculatedArray, 0, 4);

        String maskString4Byte = ByteUtils.toHex(maskArray4Byte);

        vcard.setData(DATA_PREFIX + maskString4Byte);
        // With encrypt false, key goes into secretData and keys into secretKey as given; dataMode
        // ends as 1.
        vcard.setDataByMode(0, key, false);
        vcard.setDataByMode(1, keys, false);
        vcard.setType(TYPE_CSN);

        return vcard;
    }

    /**
     * Hex-encodes the first 14 bytes, decodes that hex back to text and compares it upper-cased,
     * so the match against the default conference name ignores letter case.
     */
    public static boolean verifyChecksum(byte[] data) {
        byte[] maskArray2Byte = ByteUtils.copyRange(data, 0, 14);
        return ResponseParser.hexToAscii(ByteUtils.toHex(maskArray2Byte)).toUpperCase().equals(DEFAULT_CONF_NAME_ASCII);
    }

    /**
     * Returns a full set of card columns filled with random hex of a fixed length per column,
     * unrelated to any real card.
     */
    public static ContentValues random() {
        ContentValues content = new ContentValues();

        content.put(VcardDatabase.COLUMN_NAME, ByteUtils.randomHex(14));
        content.put(VcardDatabase.COLUMN_CONF_NAME, ByteUtils.randomHex(14));
        content.put(VcardDatabase.COLUMN_DATA, ByteUtils.randomHex(48));
        content.put(VcardDatabase.COLUMN_TYPE, ByteUtils.randomHex(1));
        content.put(VcardDatabase.COLUMN_OPTIONS, ByteUtils.randomHex(2));
        content.put(VcardDatabase.COLUMN_STATUS, ByteUtils.randomHex(1));
        content.put(VcardDatabase.COLUMN_DATA_KEY, ByteUtils.randomHex(16));
        content.put(VcardDatabase.COLUMN_ID_KEY, ByteUtils.randomHex(16));
        content.put(VcardDatabase.COLUMN_UUID, ByteUtils.randomHex(16));
        content.put(VcardDatabase.COLUMN_SERVER, ByteUtils.randomHex(16));
        content.put(VcardDatabase.COLUMN_TRANSFERABLE, ByteUtils.randomHex(1));

        return content;
    }

    /**
     * Leaves the field initialisers: empty strings, index 1, type 0, dataMode -1, and null uuid,
     * originatingServer and visitorSchedule.
     */
    public Vcard() {

    }

    /**
     * Unlike the no-argument constructor, sets uuid, server and schedule to empty and state to 1;
     * visitor true gives type 3 and status 0, yet isVisitor stays false until a schedule is set.
     */
    public Vcard(boolean visitor) {
        this.uuid = "";
        this.originatingServer = "";
        this.remotesPosition = 2;
        this.transferable = 0;
        this.dataMode = -1;

        if (visitor) {
            this.type = 3;
            this.status = 0;
        } else {
            this.type = 0;
        }

        this.visitorSchedule = "";
        this.state = 1;
    }

    /**
     * Copies data in its stored form rather than through getData, so encrypted data stays
     * encrypted, and copying the id keeps deriveKey the same for the copy.
     * getDecryptedDataIf(false) returns secretData as stored, so no decryption happens even when
     * decrypted_data is true.
     */
    public Vcard(Vcard vcard, boolean decrypted_data) {
        id = vcard.getId();
        confName = vcard.getConfName();
        name = vcard.getName();
        data = vcard.data;
        options = vcard.getOptions();
        siteCode = vcard.getSiteCode();
        dataMode = vcard.dataMode;
        index = vcard.getIndex();
        type = vcard.getType();
        uuid = vcard.getUUID();
        originatingServer = vcard.getOriginatingServer();
        status = vcard.getStatus();
        remotesPosition = vcard.getRemotesPosition();
        transferable = vcard.getIsTransferable();
        visitorSchedule = vcard.visitorSchedule;
        state = vcard.getState();

        if (decrypted_data) {
            secretData = vcard.getDecryptedDataIf(false);
            secretKey = vcard.secretKey;
        }
    }

    /**
     * Header byte bits: 0 shows data in the clear, 1 site code, 2 conference name, 3 to 6 the four
     * buttons, and bit 7 clear means BCD-encoded PID.
     */
    public boolean canDisplayButtonLeft1() {
        return ByteUtils.isBitSet(getOptionsHeaderByte(), 3);
    }

    public boolean canDisplayButtonLeft2() {
        return ByteUtils.isBitSet(getOptionsHeaderByte(), 5);
    }

    public boolean canDisplayButtonRight1() {
        return ByteUtils.isBitSet(getOptionsHeaderByte(), 4);
    }

    public boolean canDisplayButtonRight2() {
        return ByteUtils.isBitSet(getOptionsHeaderByte(), 6);
    }

    public boolean canDisplayConfName() {
        return ByteUtils.isBitSet(getOptionsHeaderByte(), 2);
    }

    public boolean canDisplaySiteCode() {
        return ByteUtils.isBitSet(getOptionsHeaderByte(), 1);
    }

    public boolean canDisplayVcardData() {
        return ByteUtils.isBitSet(getOptionsHeaderByte(), 0);
    }

    public String getConfName() {
        return this.confName;
    }

    /**
     * Decodes once and caches; a null or empty confName returns "" without filling the cache.
     */
    public String getConfNameASCII() {
        if (this.confNameAscii != null) {
            return this.confNameAscii;
        }

        if (this.confName != null && this.confName.length() > 0) {
            this.confNameAscii = ResponseParser.hexToAscii(this.confName);
            return this.confNameAscii;
        }

        return "";
    }

    /**
     * With header bit 0 set the stored data is returned as is; otherwise it is decrypted with
     * deriveKey. Null or empty data comes back unchanged.
     */
    public String getData() {
        if (this.data != null && this.data.length() != 0) {
            return canDisplayVcardData() ? this.data : CryptoUtil.decrypt(deriveKey(), this.data);
        }

        return this.data;
    }

    /**
     * Data starts with a 4-hex-character byte count: "0002ABCD99" gives count 2 and returns
     * "ABCD". An unparsable count becomes 0 and yields "", while a count past the end makes
     * substring throw and yields "0000".
     */
    public String getDataBytesOnly() {
        String data = getData();

        if (data == null || data.length() <= 4) {
            return "";
        }

        try {
            int dataSize;
            String dataSizeAsHex = data.substring(0, 4);

            try {
                dataSize = Integer.parseInt(dataSizeAsHex, 16);
            } catch (Exception ex) {
                dataSize = 0;
            }

            return data.substring(4, 4 + (2 * dataSize));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "0000";
    }

    /**
     * Only forceDecode true runs decryptData; false returns secretData as stored.
     */
    public final String getDecryptedDataIf(boolean forceDecode) {
        if (forceDecode) {
            return decryptData();
        }

        return secretData;
    }

    public String getId() {
        return this.id;
    }

    public int getIndex() {
        return this.index;
    }

    public int getIsTransferable() {
        return this.transferable;
    }

    public String getName() {
        return this.name;
    }

    public String getNameASCII() {
        if (this.nameAscii != null) {
            return this.nameAscii;
        }

        if (this.name != null && this.name.length() > 0) {
            this.nameAscii = ResponseParser.hexToAscii(this.name);
            return this.nameAscii;
        }

        return "";
    }

    public String getOptions() {
        return this.options;
    }

    public String getOriginatingServer() {
        return this.originatingServer;
    }

    public int getRemotesPosition() {
        return this.remotesPosition;
    }

    public String getSiteCode() {
        return this.siteCode;
    }

    /**
     * Returns -1 without a schedule. A current time longer than 23 characters is cut to 23 and
     * given +0000, and the schedule start gets .000+0000, so millisBetween sees both in one form.
     */
    public long getTimeToBegin(String currentTime) {
        if (this.visitorSchedule == null || this.visitorSchedule.equals("")) {
            return -1L;
        }

        if (currentTime.length() > 23) {
            currentTime = currentTime.substring(0, 23);
            currentTime = currentTime + "+0000";
        }

        StringBuilder fullDate = new StringBuilder();
        fullDate.append(this.visitorSchedule != null ? this.visitorSchedule.split(",")[0] : null).append(".000+0000");
        return ByteUtils.millisBetween(currentTime, fullDate.toString());
    }

    public int getState() {
        return this.state;
    }

    public int getStatus() {
        return this.status;
    }

    public int getType() {
        return this.type;
    }

    public String getUUID() {
        return this.uuid;
    }

    /**
     * Reads field 2, so a schedule with fewer than three comma fields, including an empty one,
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getVisitorTime() {
        if (this.visitorSchedule != null) {
            return this.visitorSchedule.split(",")[2];
        }

        return null;
    }

    /**
     * Codes 1 and 2 match TYPE_CSN and TYPE_CSN_PLUS.
     */
    public boolean isCSN() {
        return this.type == 1;
    }

    public boolean isCSNplus() {
        return this.type == 2;
    }

    public boolean isPidBCDEncoded() {
        return !ByteUtils.isBitSet(getOptionsHeaderByte(), 7);
    }

    public boolean isProtocol3i() {
        return ByteUtils.isBitSet(getOptionsFlagsByte(), 0);
    }

    public boolean isScreenUnlockRequiredToAuth() {
        return ByteUtils.isBitSet(getOptionsFlagsByte(), 1);
    }

    public boolean isTransferable() {
        return this.transferable == 1;
    }

    public boolean isVcardNotDeletable() {
        return ByteUtils.isBitSet(getOptionsFlagsByte(), 2);
    }

    public boolean isVisitor() {
        return this.visitorSchedule != null && !this.visitorSchedule.isEmpty();
    }

    public void setConfName(String conf) {
        this.confNameAscii = null;
        this.confName = conf;
    }

    /**
     * Does nothing while options is null or empty. With options starting "01" bit 0 is set and
     * data is stored as given; with "00" it is encrypted with deriveKey first.
     */
    public void setData(String data) {
        if (this.options == null || this.options.length() == 0) {
            return;
        }

        if (!canDisplayVcardData()) {
            data = CryptoUtil.encrypt(deriveKey(), data);
        }

        this.data = data;
    }

    /**
     * Mode 2 writes the same value to both secret fields. Any mode outside 0-2 leaves the fields
     * and dataMode unchanged, though encryption still runs when requested.
     */
    public final void setDataByMode(int mode, String data, boolean encrypt) {
        if (encrypt) {
            data = CryptoUtil.encrypt(deriveKey(), data);
        }

        switch (mode) {
            case 0: {
                this.secretData = data;
                this.dataMode = mode;
                break;
            }
            case 1: {
                this.secretKey = data;
                this.dataMode = mode;
                break;
            }
            case 2: {
                this.secretData = data;
                this.secretKey = data;
                this.dataMode = mode;
                break;
            }
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setIsTransferable(int isTransferable) {
        this.transferable = isTransferable;
    }

    public void setName(String name) {
        this.nameAscii = null;
        this.name = name;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setOriginatingServer(String url) {
        this.originatingServer = url;
    }

    public void setRemotesPosition(int position) {
        this.remotesPosition = position;
    }

    public void setSiteCode(String site) {
        this.siteCode = site;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A non-null value is always stored encrypted, unlike createVcard's calls, which pass false.
     */
    public final void setDataIfPresent(int dataMode, String data) {
        if (data != null) {
            setDataByMode(dataMode, data, true);
        }
    }

    public final String decryptKey() {
        if (this.secretKey != null && this.secretKey.length() != 0) {
            return CryptoUtil.decrypt(deriveKey(), this.secretKey);
        }

        return this.secretKey;
    }

    public final String decryptData() {
        if (this.secretData != null && this.secretData.length() != 0) {
            return CryptoUtil.decrypt(deriveKey(), this.secretData);
        }

        return this.secretData;
    }

    /**
     * Options of three characters or fewer give 0; otherwise characters 2-3 are parsed as hex, and
     * a non-hex pair throws NumberFormatException because nothing catches it here.
     */
    public final byte getOptionsFlagsByte() {
        if (this.options.length() <= 3) {
            return 0;
        }

        return (byte) Integer.parseInt(this.options.substring(2, 4), 16);
    }

    /**
     * Any parse failure, such as null or too-short options, yields 0, so every header flag reads
     * false and data is treated as encrypted.
     */
    public final byte getOptionsHeaderByte() {
        byte b = 0;
        try {
            b = (byte) Integer.parseInt(this.options.substring(0, 2), 16);
        } catch (Exception ex) {

        }
        return b;
    }

    /**
     * Plain string comparison, so currentTime and the schedule start must share one fixed-width
     * format for the order to hold.
     */
    public final boolean isEarlierThanStart(String currentTime) {
        boolean earlier = false;

        if (this.visitorSchedule != null && !this.visitorSchedule.equals("")) {
            String start = this.visitorSchedule != null ? this.visitorSchedule.split(",")[0] : null;

            Objects.requireNonNull(start);
            if (currentTime.compareTo(start) < 0) {
                earlier = true;
            }
        }
        return earlier;
    }

    /**
     * Each call builds a DeviceKeyDeriver on ArcBlue.instance's app context, hashes hex(device
     * key) plus the id, and keeps the first 16 bytes as 32 hex characters.
     */
    public final String deriveKey() {
        DeviceKeyDeriver deriver = new DeviceKeyDeriver(ArcBlue.instance.appContext);
        byte[] rawKey = deriver.deriveKey();
        // If rawKey is the same array as deriver.key, this clone keeps its bytes intact after the
        // wipe below.
        byte[] keyCopy = rawKey.clone();
        ByteUtils.wipe(deriver.key);
        deriver.key = null;

        String keyHex = ByteUtils.toHex(keyCopy);
        String input = keyHex + getId();
        byte[] hash = CryptoUtil.hash(input, false);
        byte[] truncated = ByteUtils.copyRange(hash, 0, 16);
        return ByteUtils.toHex(truncated);
    }
}

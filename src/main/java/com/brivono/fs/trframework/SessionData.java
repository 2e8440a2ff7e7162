/*
 * Mutable per-session state shared by the broker and its response handlers: keys, the device
 * serial and its copy, the RTC cookie with its time, queued packets and cache values.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

import util.TRByteUtils;

/**
 * Stores broker session data.
 */
public final class SessionData {
    public byte[] sessionKey;
    public byte[] sessionSecret;
    public byte[] encryptionKey;
    public long keyTime;
    public boolean started;
    /**
     * The default type 2 is the one the device info handler marks as started.
     */
    public int sessionType = 2;
    public String accessId;
    public PacketWriter pendingPacket;
    public byte[] serialNumberCopy;
    public ArrayList packets;
    public byte[] serialNumber;
    public byte[] rtcCookie;
    public long rtcTime;
    public boolean earlyReturn = true;
    public byte lastCommand;
    public boolean generalKey;
    public byte[] accessValue;
    public String brokerName;
    public int autoSyncStatus = 0;
    public byte[] config1;
    public byte[] config2;
    public int cacheIndex = 0;
    public Integer cacheValue = null;
    public byte[] lastId;
    public byte[] lastRecord;
    /**
     * Format 3 is the default; BrokerCommandCallback uses it to place a field at the fixed offset
     * 108.
     */
    public int recordFormat = 3;

    /**
     * lastId and lastRecord start as 16 and 32 bytes of 0xFF rather than zeros.
     */
    public SessionData() {
        lastId = new byte[16];
        lastRecord = new byte[32];
        TRByteUtils.fill(lastId, 0, lastId.length, (byte) 0xFF);
        TRByteUtils.fill(lastRecord, 0, lastRecord.length, (byte) 0xFF);
    }
}

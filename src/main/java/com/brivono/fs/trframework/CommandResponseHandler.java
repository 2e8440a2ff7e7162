/*
 * Handles the broker's replies to one step of a command exchange, with the step chosen by the kind
 * given at construction, and passes an int result to the wrapped callback. Prepared commands in
 * onComplete are sent with the callback attached directly. In onResult, status replies either let
 * kind 2 proceed or abort, or, for other kinds, copy the session's RTC time into the command state
 * on success. In onBytes, byte replies hold either a reference time (kind 0) or a full device info
 * block that fills the shared CommandState and SessionData. An RTC cookie reply stores the cookie
 * and its time in the session.
 */
package com.brivono.fs.trframework;

import app.auth.AppSettings;
import mode.ConnectionModes;
import model.ByteArrays;
import util.TRByteUtils;

public final class CommandResponseHandler implements ByteReadCallback, TRServer$TRRtcUpdateCookieDelegate, IntCallback, TRBrokerSession$PrepareCommandDelegate {

    public final int kind;
    public final TRBroker broker;
    public final IntCallback callback;

    @Override
    public void onComplete(int exitCode, PacketWriter writer) {

        // Both branches act the same: an error is reported, otherwise the writer is sent with the
        // callback attached.
        switch (kind) {
            case 6:
                if (exitCode != 0) {
                    TRBroker.notifyResult(callback, exitCode);
                } else {
                    broker.send(writer, callback);
                }
                break;
            default:
                if (exitCode != 0) {
                    TRBroker.notifyResult(callback, exitCode);
                } else {
                    broker.send(writer, callback);
                }
                break;
        }
    }

    @Override
    public void onResult(int exitCode) {

        switch (kind) {
            case 2:
                // For kind 2, a failure aborts the broker rather than notifying the callback, and
                // a success lets the broker continue with the callback.
                if (exitCode != 0) {
                    broker.abort(exitCode);
                } else {
                    broker.proceed(callback);
                }
                break;
            default:
                if (exitCode == 0) {
                    // A success copies the time paired with the session's RTC cookie into the
                    // state; the callback is notified either way.
                    broker.state.brokerTime = broker.session.rtcTime;
                }
                TRBroker.notifyResult(callback, exitCode);
                break;
        }

    }

    @Override
    public void onBytes(int exitCode, byte[] bytes) {
        switch (kind) {
            case 0:
                if (exitCode != 0) {
                    TRBroker.notifyResult(callback, exitCode);
                } else {
                    int result;
                    // A null reply goes through checkResult with a fixed code so the broker
                    // decides the final result.
                    if (bytes == null) {
                        result = broker.checkResult(39679);
                    } else {
                        CommandState state = broker.state;
                        // This is reset first so a short reply leaves the reference time at zero:
                        // the 48-bit value needs at least 8 bytes (2 + 6), and the timestamp
                        // override needs at least 12 (8 + 4).
                        state.brokerReferenceTime = 0L;
                        if (bytes.length - 2 >= 6) {
                            state.brokerReferenceTime = TRByteUtils.readUInt48(bytes, 2);
                            if (bytes.length - 8 >= 4) {
                                // When present, the timestamp at offset 8 replaces the 48-bit
                                // value read at offset 2.
                                broker.state.brokerReferenceTime = TRByteUtils.readTimestamp(bytes, 8);
                            }
                        }
                        TRByteUtils.formatTimestamp(broker.state.brokerReferenceTime);
                        result = broker.checkResult(0);
                    }
                    TRBroker.notifyResult(callback, result);
                }
                break;
            default:
                if (exitCode != 0) {
                    TRBroker.notifyResult(callback, exitCode);
                } else {
                    int result;
                    if (bytes == null) {
                        result = broker.checkResult(39679);
                    } else {
                        broker.state.rawResponse = ByteArrays.copy(bytes);
                        CommandState state = broker.state;
                        state.connectionMode = ConnectionModes.fromSessionType(broker.session.sessionType);
                        // Masking with 0xff reads each single byte as unsigned, so 0xF0 gives 240
                        // rather than -16.
                        state.familyCode = (short) (bytes[2] & 0xff);
                        state.productCode = (short) (bytes[3] & 0xff);
                        state.firmwareVersion = (short) (bytes[4] & 0xff);
                        // The block layout is fixed: family, product and firmware at bytes 2 to 4,
                        // tick count at 5, tick offset at 9, two 16-bit values at 13 and 15,
                        // broker time at 17, 11 status bytes from 23 and a 16-byte serial from 34.
                        state.tickCount = TRByteUtils.readUInt32(1, bytes, 5);
                        broker.state.tickOffset = TRByteUtils.readUInt32(1, bytes, 9);
                        TRByteUtils.readUInt16(1, bytes, 13);
                        TRByteUtils.readUInt16(1, bytes, 15);
                        broker.state.brokerTime = TRByteUtils.readUInt48(bytes, 17);
                        broker.state.rawBatteryStatus = ByteArrays.slice(bytes, 23, 11);
                        long ticks = broker.state.tickCount;
                        // With time mode 0, the firmware version decides (4 or higher uses the
                        // status time); any other mode follows the useStatusTime setting.
                        BrokerSettings settings = BrokerSettings.load(broker.context);
                        // newer firmware carries the broker time inside the battery status block
                        if (settings.timeMode == 0 ? broker.state.firmwareVersion >= 4 : settings.useStatusTime) {
                            // The timestamp sits at offset 7 of the 11-byte status block, which is
                            // offset 30 of the reply.
                            long statusTime = TRByteUtils.readTimestamp(broker.state.rawBatteryStatus, 7);
                            TRByteUtils.formatTimestamp(broker.state.brokerTime);
                            TRByteUtils.formatTimestamp(statusTime);
                            broker.state.brokerTime = statusTime;
                        }
                        broker.session.serialNumber = ByteArrays.slice(bytes, 34, 16);
                        SessionData session = broker.session;
                        byte[] serial = session.serialNumber;
                        // Bytes past the serial are extra data; the offset is 34 plus the serial
                        // length, for example 50 for a 16-byte serial.
                        int offset = 34 + serial.length;
                        session.serialNumberCopy = ByteArrays.copy(serial);
                        broker.state.keytime = System.currentTimeMillis();
                        session = broker.session;
                        // A fresh device info read drops any earlier RTC cookie and its time.
                        session.rtcCookie = null;
                        session.rtcTime = 0L;
                        broker.updateBrokerTime(broker.state.brokerTime);
                        session = broker.session;
                        // Only session type 2, the SessionData default, is marked started here.
                        if (2 == session.sessionType) {
                            session.started = true;
                        }
                        // With no bytes past the serial, extra data handling is skipped and
                        // checkResult gets 0.
                        int remaining = bytes.length - offset;
                        result = broker.checkResult(remaining > 0
                                ? broker.handleExtraData(ByteArrays.slice(bytes, offset, remaining)) : 0);
                    }
                    TRBroker.notifyResult(callback, result);
                }
                break;
        }
    }

    @Override
    public void onComplete(TRError error, byte[] response, long cookieTime) {
        // A non-null error maps to code 39461 and leaves the stored cookie untouched; a success
        // stores the cookie and time, which onResult for kinds other than 2 later copies into the
        // state.
        if (error == null) {
            SessionData session = broker.session;
            session.rtcCookie = response;
            session.rtcTime = cookieTime;
            AppSettings.describeBytes(response);
            TRBroker.notifyResult(callback, 0);
        } else {
            TRBroker.notifyResult(callback, 39461);
        }
    }

    public CommandResponseHandler(TRBroker broker, IntCallback callback, int kind) {
        this.kind = kind;
        this.broker = broker;
        this.callback = callback;
    }
}

/*
 * Describes what a broker protocol supports as a flat set of flags and numeric settings, made
 * Parcelable so it can travel in Android Parcels. forProtocol maps a protocol and variant pair to
 * one of four fixed profiles, and fromResponse does the same from the two values of a
 * DeviceConnection. A pair with no profile yields a fresh instance holding the field defaults
 * declared below, so neither method returns null. Each profile sets every field by hand, so a
 * field added later keeps its declared default in every profile that does not set it, and takes
 * part in equality only if added to equals and hashCode.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class DirectKeyCapabilities implements Parcelable {
    /**
     * An unmatched pair returns protocol 0 and variant 0, not the requested values, so a caller
     * can tell the fallback apart by checking protocol.
     */
    public int protocol = 0;
    public int variant = 0;
    /**
     * Description kept only by the fallback instance; each profile sets its own.
     */
    public String description = "DirectKey 2.5 Capabilities";
    /**
     * Both buffers default to 256; only the 0x4351 and 0x4350 profiles raise outputBufferSize to
     * 512, and no profile changes inputBufferSize.
     */
    public int inputBufferSize = 256;
    public int outputBufferSize = 256;

    /**
     * The defaults allow pairing, connect and access, while every profile turns pairing off;
     * connect is off only for 0x4345 variant 2 never, being off just for 0x4350, which also turns
     * access off.
     */
    public boolean supportsPairing = true;
    public boolean supportsConnect = true;
    /**
     * Sync is on for 0x4351 and for 0x4360 variant 2; counter, bonding, ping and key rotation are
     * on only for 0x4350, and firmware only for 0x4360.
     */
    public boolean supportsSync = false;
    public boolean supportsCounter = false;
    public boolean supportsBonding = false;
    public boolean supportsFirmware = false;
    public boolean supportsAccess = true;
    public boolean supportsPing = false;
    public boolean supportsKeyRotation = false;

    /**
     * Extended, frame and checksum support are off by default and turned on only by the 0x4350
     * profile.
     */
    public boolean supportsExtended = false;
    public boolean supportsFrames = false;
    public boolean supportsChecksum = false;

    /**
     * maxRetries is 4 in the defaults and in every profile.
     */
    public int maxRetries = 4;

    /**
     * serviceId defaults to 0x97, which every profile keeps except 0x4350, which uses 0x9B.
     */
    public long serviceId = 0x97;
    /**
     * keyMode is 0 only in the fallback instance; all four profiles set it to 1.
     */
    public int keyMode = 0;

    /**
     * AES is off by default, on for 0x4345, 0x4351 and 0x4360, and off for 0x4350.
     */
    public boolean supportsAes = false;

    /**
     * lockLevel stays 0 everywhere except the 0x4350 profile, which sets 1.
     */
    public int lockLevel = 0;

    /**
     * encodingType is 1 by default and in every profile except 0x4350, which sets 2.
     */
    public int encodingType = 1;

    /**
     * sequenceMode defaults to 0; 0x4350 sets 1 and the other three profiles set 2.
     */
    public int sequenceMode = 0;

    /**
     * The defaults allow reads only; 0x4350 switches to notify and write without read, and 0x4345
     * turns all three off.
     */
    public boolean supportsNotify = false;
    public boolean supportsWrite = false;
    public boolean supportsRead = true;

    /**
     * These defaults match the 0x4351 profile apart from its variant-2 legacy handshake; 0x4350
     * sets all six false, and 0x4345 turns secure boot and diagnostics on.
     */
    public boolean supportsLegacyHandshake = false;
    public boolean supportsTimestamps = true;
    public boolean supportsCounterSync = true;
    public boolean supportsSecureBoot = false;
    public boolean supportsDiagnostics = false;
    public boolean supportsDefaults = true;

    public static DirectKeyCapabilities forProtocol(int protocol, int variant) {
        // Stays null when the switch finds no profile, which the check after the switch turns into
        // a default instance.
        DirectKeyCapabilities known = null;
        switch (protocol) {
            case 0x4345:
                // 0x4345 has a profile only for variant 2; any other variant leaves the result
                // null.
                if (variant == 2) {
                    known = new DirectKeyCapabilities();
                    known.protocol = 0x4345;
                    known.variant = variant;
                    known.description = "SFFL Release 2 Capabilities";
                    known.inputBufferSize = 256;
                    known.outputBufferSize = 256;
                    known.supportsPairing = false;
                    known.supportsConnect = true;
                    known.supportsSync = false;
                    known.supportsCounter = false;
                    known.supportsBonding = false;
                    known.supportsFirmware = false;
                    known.supportsAccess = true;
                    known.supportsPing = false;
                    known.supportsKeyRotation = false;
                    known.supportsExtended = false;
                    known.supportsFrames = false;
                    known.supportsChecksum = false;
                    known.maxRetries = 4;
                    known.serviceId = 0x97;
                    known.keyMode = 1;
                    known.supportsAes = true;
                    known.lockLevel = 0;
                    known.encodingType = 1;
                    known.sequenceMode = 2;
                    known.supportsNotify = false;
                    known.supportsWrite = false;
                    known.supportsRead = false;
                    known.supportsLegacyHandshake = false;
                    known.supportsTimestamps = true;
                    known.supportsCounterSync = true;
                    known.supportsSecureBoot = true;
                    known.supportsDiagnostics = true;
                    known.supportsDefaults = true;
                }
                break;
            case 0x4351:
                // 0x4351 accepts any variant and copies it into the result; variant 2 also turns
                // on the legacy handshake.
                known = new DirectKeyCapabilities();
                known.protocol = 0x4351;
                known.variant = variant;
                known.description = "DirectKey 3.0 Capabilities";
                known.inputBufferSize = 256;
                known.outputBufferSize = 512;
                known.supportsPairing = false;
                known.supportsConnect = true;
                known.supportsSync = true;
                known.supportsCounter = false;
                known.supportsBonding = false;
                known.supportsFirmware = false;
                known.supportsAccess = true;
                known.supportsPing = false;
                known.supportsKeyRotation = false;
                known.supportsExtended = false;
                known.supportsFrames = false;
                known.supportsChecksum = false;
                known.maxRetries = 4;
                known.serviceId = 0x97;
                known.keyMode = 1;
                known.supportsAes = true;
                known.lockLevel = 0;
                known.encodingType = 1;
                known.sequenceMode = 2;
                known.supportsNotify = false;
                known.supportsWrite = false;
                known.supportsRead = true;
                known.supportsLegacyHandshake = false;
                known.supportsTimestamps = true;
                known.supportsCounterSync = true;
                known.supportsSecureBoot = false;
                known.supportsDiagnostics = false;
                known.supportsDefaults = true;
                if (variant == 2) {
                    known.supportsLegacyHandshake = true;
                }
                break;
            case 0x4350:
                // 0x4350 accepts any variant too, and none of its settings depend on it.
                known = new DirectKeyCapabilities();
                known.protocol = 0x4350;
                known.variant = variant;
                known.description = "Invoy Capabilities";
                known.inputBufferSize = 256;
                known.outputBufferSize = 512;
                known.supportsPairing = false;
                known.supportsConnect = false;
                known.supportsSync = false;
                known.supportsCounter = true;
                known.supportsBonding = true;
                known.supportsFirmware = false;
                known.supportsAccess = false;
                known.supportsPing = true;
                known.supportsKeyRotation = true;
                known.supportsExtended = true;
                known.supportsFrames = true;
                known.supportsChecksum = true;
                known.maxRetries = 4;
                known.serviceId = 0x9B;
                known.keyMode = 1;
                known.supportsAes = false;
                known.lockLevel = 1;
                known.encodingType = 2;
                known.sequenceMode = 1;
                known.supportsNotify = true;
                known.supportsWrite = true;
                known.supportsRead = false;
                known.supportsLegacyHandshake = false;
                known.supportsTimestamps = false;
                known.supportsCounterSync = false;
                known.supportsSecureBoot = false;
                known.supportsDiagnostics = false;
                known.supportsDefaults = false;
                break;
            case 0x4360:
                // 0x4360 accepts any variant; variant 2 adds sync and the legacy handshake.
                known = new DirectKeyCapabilities();
                known.protocol = 0x4360;
                known.variant = variant;
                known.description = "Soft Broker Capabilities";
                known.inputBufferSize = 256;
                known.outputBufferSize = 256;
                known.supportsPairing = false;
                known.supportsConnect = true;
                known.supportsSync = false;
                known.supportsCounter = false;
                known.supportsBonding = false;
                known.supportsFirmware = true;
                known.supportsAccess = true;
                known.supportsPing = false;
                known.supportsKeyRotation = false;
                known.supportsExtended = false;
                known.supportsFrames = false;
                known.supportsChecksum = false;
                known.maxRetries = 4;
                known.serviceId = 0x97;
                known.keyMode = 1;
                known.supportsAes = true;
                known.lockLevel = 0;
                known.encodingType = 1;
                known.sequenceMode = 2;
                known.supportsNotify = false;
                known.supportsWrite = false;
                known.supportsRead = true;
                known.supportsLegacyHandshake = false;
                known.supportsTimestamps = true;
                known.supportsCounterSync = true;
                known.supportsSecureBoot = false;
                known.supportsDiagnostics = false;
                known.supportsDefaults = true;
                if (variant == 2) {
                    known.supportsSync = true;
                    known.supportsLegacyHandshake = true;
                }
                break;
            default:
                break;
        }
        // For example forProtocol(0x4345, 1) or forProtocol(0x1234, 0) arrives here with null and
        // returns the default capabilities with protocol 0.
        if (known == null) {
            known = new DirectKeyCapabilities();
        }
        return known;
    }

    /**
     * Takes protocol from firstValue and variant from secondValue; a null response throws a
     * NullPointerException here.
     */
    public static DirectKeyCapabilities fromResponse(DeviceConnection response) {
        return forProtocol(response.firstValue, response.secondValue);
    }

    // inputBufferSize and supportsDefaults take no part in equality
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DirectKeyCapabilities that = (DirectKeyCapabilities) o;
        return this.protocol == that.protocol && this.variant == that.variant && this.outputBufferSize == that.outputBufferSize && this.supportsPairing == that.supportsPairing && this.supportsConnect == that.supportsConnect && this.supportsSync == that.supportsSync && this.supportsCounter == that.supportsCounter && this.supportsBonding == that.supportsBonding && this.supportsFirmware == that.supportsFirmware && this.supportsAccess == that.supportsAccess && this.supportsPing == that.supportsPing && this.supportsKeyRotation == that.supportsKeyRotation && this.supportsExtended == that.supportsExtended && this.supportsFrames == that.supportsFrames && this.supportsChecksum == that.supportsChecksum && this.maxRetries == that.maxRetries && this.serviceId == that.serviceId && this.keyMode == that.keyMode && this.supportsAes == that.supportsAes && this.lockLevel == that.lockLevel && this.encodingType == that.encodingType && this.sequenceMode == that.sequenceMode && this.supportsNotify == that.supportsNotify && this.supportsWrite == that.supportsWrite && this.supportsRead == that.supportsRead && this.supportsLegacyHandshake == that.supportsLegacyHandshake && this.supportsTimestamps == that.supportsTimestamps && this.supportsCounterSync == that.supportsCounterSync && this.supportsSecureBoot == that.supportsSecureBoot && this.supportsDiagnostics == that.supportsDiagnostics && Objects.equals(this.description, that.description);
    }

    @Override
    public final int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects give equal hashes.
        return Objects.hash(this.protocol, this.variant, this.description, this.outputBufferSize, this.supportsPairing, this.supportsConnect, this.supportsSync, this.supportsCounter, this.supportsBonding, this.supportsFirmware, this.supportsAccess, this.supportsPing, this.supportsKeyRotation, this.supportsExtended, this.supportsFrames, this.supportsChecksum, this.maxRetries, this.serviceId, this.keyMode, this.supportsAes, this.lockLevel, this.encodingType, this.sequenceMode, this.supportsNotify, this.supportsWrite, this.supportsRead, this.supportsLegacyHandshake, this.supportsTimestamps, this.supportsCounterSync, this.supportsSecureBoot, this.supportsDiagnostics);
    }

    @Override
    public final int describeContents() {
        // Returns 0, declaring no special contents such as file descriptors.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Writing is handed to the shared PARCEL_WRITER, and CREATOR has to read fields back in
        // the same order.
        PARCEL_WRITER.write(this, dest);
    }

    public static final ComponentVersionWriter PARCEL_WRITER = new ComponentVersionWriter(21);
    /**
     * Android finds this static CREATOR field by name when rebuilding instances from a Parcel.
     */
    public static final Parcelable.Creator<DirectKeyCapabilities> CREATOR = new ParcelableCreator(17);

}

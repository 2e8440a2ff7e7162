/*
 * Credential record that fills its serial, system code, type and expiration fields by decoding a
 * byte payload, while JSON supplies names, permissions, location and owner. A payload is decoded
 * one of two ways: with no keyType, as a fixed binary layout chosen by its type byte; with a
 * keyType, as the protocol-buffer credential that keyType selects. fillFromJson decodes first and
 * then copies the descriptive fields, so keyType must be assigned before that call if the protobuf
 * path is wanted.
 */
package com.brivono.fs.trframework;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import codec.TRByteUtils;
import app.auth.BluetoothSupport;
import support.JsonUtils;

public final class NextGenCredentialRecord
    implements JsonSerializable
{

    public NextGenCredentialRecord()
    {
        extras = new HashMap();
    }

    /**
     * The single identifier string is parsed once and stored as systemCode for Systemwide
     * authorizations and as serial for any other type, and systemWideAccess records which. Unlike
     * keyType 2, the converted times are stored with no timezone adjustment, and a missing time
     * keeps the earlier value.
     */
    public final void applyAuthorization(NextGenCredential.KeyAuthorizationCredential credential)
    {
        if(credential != null)
        {
            NextGenCredential.AuthorizationType authType = credential.getAuthType();
            if(authType != null)
            {
                authTypeNumber = Integer.valueOf(authType.getNumber());
                long l = TRByteUtils.parseHexLong(credential.getDeviceSystemCodeOrSerialNumber());
                if(authType == NextGenCredential.AuthorizationType.Systemwide)
                {
                    systemCode = Long.valueOf(l);
                    systemWideAccess = Boolean.TRUE;
                } else
                {
                    serial = Long.valueOf(l);
                    systemWideAccess = Boolean.FALSE;
                }
            }
            NextGenCredential.DeviceDateTime startTime = credential.getExpirationStartTime();
            NextGenCredential.DeviceDateTime endTime = credential.getExpirationEndTime();
            if(startTime != null)
                expirationStart = DeviceTimeConverter.toEpochMillis(startTime);
            if(endTime != null)
                expirationEnd = DeviceTimeConverter.toEpochMillis(endTime);
        }
    }

    /**
     * The decoding branch depends on keyType, not on the bytes. On the binary path a null array
     * changes nothing.
     */
    public final void parseData(byte[] bytes) {
        if(!hasKeyType())
        {
            if(bytes != null)
            {
                // The type byte at position 2 decides which fields are read. Serial comes from
                // position 4 for types 0, 6, 48 and 52; system code comes from position 8 for type
                // 0 and from position 4 for types 5, 49 and 51. Every other case gives 0, so type
                // 5 yields serial 0 and a system code read at position 4. This path has no try, so
                // an array too short for these reads throws out of parseData.
                int number = TRByteUtils.readUnsigned(1, bytes, 0);
                int recordType = bytes[2] & 0xff;
                int serialType = bytes[2] & 0xff;
                long serialValue = serialType != 0 && serialType != 6 && serialType != 48 && serialType != 52 ? 0L : TRByteUtils.bytesToLongBE(1, bytes, 4);
                int systemType = bytes[2] & 0xff;
                long systemValue = systemType != 0
                        ? (systemType != 5 && systemType != 49 && systemType != 51 ? 0L : TRByteUtils.bytesToLongBE(1, bytes, 4))
                        : TRByteUtils.bytesToLongBE(1, bytes, 8);
                num = number;
                type = recordType;
                serial = serialValue;
                systemCode = systemValue;
                // data holds a reference to the caller's array, not a copy, so the zeroing done
                // for marker 'A' below changes both. The expirations are reset so that a type with
                // no time fields ends up with none.
                data = bytes;
                expirationStart = null;
                expirationEnd = null;
                // times are stored as quarter hours since 2000-01-01
                long epoch2000 = BluetoothSupport.dateToMillis(2000, 1, 1, 0, 0, 0);
                if(recordType == 52)
                {
                    byte[] twoBytes = new byte[2];
                    byte[] fourBytes = new byte[4];
                    Calendar calendar = new GregorianCalendar();
                    calendar.set(1, 2000);
                    calendar.set(2, 0);
                    calendar.set(5, 1);
                    int offset = 11;
                    calendar.set(11, 0);
                    calendar.set(12, 0);
                    calendar.set(13, 0);
                    calendar.set(14, 0);
                    calendar.getTime().getTime();
                    // Bytes 8 and 9 hold a header and a signed zone offset in quarter hours, byte
                    // 10 holds flags, and the variable part starts at position 11.
                    byte header = bytes[8];
                    byte zoneOffset = bytes[9];
                    int flags = bytes[10] & 0xff;
                    // The low three bits of flags give the length, 0 to 7, of a prefix that is
                    // skipped. For example, flags 0x0B gives prefix length 3 and sets bit 8, so
                    // start is read at 14, end at 17, and offset finishes at 20.
                    int prefixLength = flags & 7;
                    if(prefixLength > 0)
                    {
                        System.arraycopy(bytes, 11, new byte[prefixLength], 0, prefixLength);
                        offset = 11 + prefixLength;
                    }
                    boolean hasStart = TRByteUtils.hasFlag(flags, 8);
                    int start;
                    if(hasStart)
                    {
                        start = TRByteUtils.readInt24(bytes, offset);
                        offset += 3;
                    } else
                    {
                        // Without the start flag no start is stored, and expirationStart stays
                        // null rather than becoming the 2000 epoch.
                        start = 0;
                    }
                    // The three-byte end time is always present and always read.
                    int end = TRByteUtils.readInt24(bytes, offset);
                    offset += 3;
                    // Flags 16 and 32 mark blocks of 2 bytes and of 4 bytes plus one byte that are
                    // copied to locals. Each block moves the offset, so their order decides where
                    // later fields are read.
                    if(TRByteUtils.hasFlag(flags, 16))
                    {
                        System.arraycopy(bytes, offset, twoBytes, 0, 2);
                        offset += 2;
                    }
                    if(TRByteUtils.hasFlag(flags, 32))
                    {
                        System.arraycopy(bytes, offset, fourBytes, 0, 4);
                        offset += 4;
                        byte extraByte = bytes[offset];
                        offset++;
                    }
                    // Flag 64 adds a marker byte. 'A' zeroes 18 bytes in place starting at the
                    // marker; 'D' copies the rest of the array, except the last four bytes, into a
                    // local array; any other marker does nothing.
                    if(TRByteUtils.hasFlag(flags, 64))
                    {
                        char marker = (char) (bytes[offset] & 0xff);
                        if(marker != 'A')
                        {
                            if(marker == 'D')
                            {
                                int length = bytes.length - offset - 4;
                                System.arraycopy(bytes, offset, new byte[length], 0, length);
                            }
                        } else
                        {
                            TRByteUtils.clearBytes(bytes, offset, 18);
                        }
                    }
                    // zoneOffset is a signed byte, so it spans -128 to 127 quarter hours. The L
                    // suffix forces long arithmetic, since a 24-bit count times 900000 can exceed
                    // int range (16,777,215 × 900,000 ≈ 1.5 × 10^13). For example, start 96 with
                    // zoneOffset 4 gives epoch2000 + 86,400,000 − 3,600,000, which is 23 hours
                    // after the epoch.
                    long zoneMillis = zoneOffset * 900000L;
                    if(hasStart)
                        expirationStart = start * 900000L + epoch2000 - zoneMillis;
                    expirationEnd = end * 900000L + epoch2000 - zoneMillis;
                } else if(recordType == 1)
                {
                    // Type 1 uses fixed positions: zone at byte 25, start at 26, end at 29, and
                    // both times are always set.
                    long zoneMillis = bytes[25] * 900000L;
                    int start = TRByteUtils.readInt24(bytes, 26);
                    int end = TRByteUtils.readInt24(bytes, 29);
                    expirationStart = start * 900000L + epoch2000 - zoneMillis;
                    expirationEnd = end * 900000L + epoch2000 - zoneMillis;
                }
            }
        } else {
            // On this path the argument is used only when no data is stored yet, so a later call
            // decodes the originally stored bytes again.
            if(data == null)
                data = bytes;
            Integer currentKeyType = keyType;
            if(currentKeyType != null && data != null)
                try
                {
                    int j1 = currentKeyType.intValue();
                    switch(j1)
                    {
                    // Type 3 and unknown types change nothing.
                    case 3: // '\003'
                    default:
                        break;

                    case 1: // '\001'
                    {
                        // Identity credentials supply both serial and system code, each as a hex
                        // string.
                        NextGenCredential.KeyIdentityCredential credential = NextGenCredential.KeyIdentityCredential.parseFrom(data);
                        if(credential != null)
                        {
                            serial = Long.valueOf(TRByteUtils.parseHexLong(credential.getSerialNumber()));
                            systemCode = Long.valueOf(TRByteUtils.parseHexLong(credential.getSystemCode()));
                        }
                        break;
                    }

                    case 2: // '\002'
                    {
                        NextGenCredential.KeyConfigurationCredential credential1 = NextGenCredential.KeyConfigurationCredential.parseFrom(data);
                        if(credential1 != null)
                        {
                            // The timezone offset is given in minutes, so 60 gives 3,600,000 ms,
                            // which is subtracted from each converted time. Times the credential
                            // lacks keep their earlier values.
                            long l2 = (long)credential1.getTimezoneOffsetInMinutesFromGMT() * 60000L;
                            if(credential1.hasExpirationStartTime())
                                expirationStart = DeviceTimeConverter.toEpochMillis(credential1.getExpirationStartTime()) - l2;
                            if(credential1.hasExpirationEndTime())
                                expirationEnd = DeviceTimeConverter.toEpochMillis(credential1.getExpirationEndTime()) - l2;
                        }
                        break;
                    }

                    case 4: // '\004'
                        applyAuthorization(NextGenCredential.KeyAuthorizationCredential.parseFrom(data));
                        break;

                    case 5: // '\005'
                    {
                        // The signed variants unwrap the inner credential and reuse the unsigned
                        // handling.
                        NextGenCredential.KeyAuthorizationCredentialWithSignature credentialWithSignature = NextGenCredential.KeyAuthorizationCredentialWithSignature.parseFrom(data);
                        if(credentialWithSignature != null)
                            applyAuthorization(credentialWithSignature.getCredential());
                        break;
                    }

                    case 6: // '\006'
                    {
                        // Public-key update credentials supply only a serial.
                        NextGenCredential.KeyEnvironmentPublicKeyUpdateCredential credential2 = NextGenCredential.KeyEnvironmentPublicKeyUpdateCredential.parseFrom(data);
                        if(credential2 != null)
                            serial = Long.valueOf(TRByteUtils.parseHexLong(credential2.getSerialNumber()));
                        break;
                    }

                    case 7: // '\007'
                    {
                        NextGenCredential.KeyEnvironmentPublicKeyUpdateCredentialWithSignature updateWithSignature = NextGenCredential.KeyEnvironmentPublicKeyUpdateCredentialWithSignature.parseFrom(data);
                        if(updateWithSignature != null)
                        {
                            NextGenCredential.KeyEnvironmentPublicKeyUpdateCredential update = updateWithSignature.getCredential();
                            if(update != null)
                                serial = Long.valueOf(TRByteUtils.parseHexLong(update.getSerialNumber()));
                        }
                        break;
                    }
                    }
                }
                catch(Exception exception)
                {
                    int level = LogConstants.LOG_LEVEL;
                }
        }
    }

    @Override
    public final void fillFromJson(JSONObject json)
    {
        // parseData runs first and touches none of the fields below; which path it takes depends
        // on the keyType already set on this object.
        parseData(JsonUtils.getByteArray(json, "Data"));
        deviceName = JsonUtils.getString(json, "DeviceName", null);
        deviceNameDescription = JsonUtils.getString(json, "DeviceNameDescription", null);
        accessCategoryName = JsonUtils.getString(json, "AccessCategoryName", null);
        accessCategoryDescription = JsonUtils.getString(json, "AccessCategoryDescription", null);
        deviceOwnerName = JsonUtils.getString(json, "DeviceOwnerName", null);
        permissionId = JsonUtils.getLong(json, "PermissionId");
        permissionName = JsonUtils.getString(json, "PermissionName", null);
        permissionDescription = JsonUtils.getString(json, "PermissionDescription", null);
        cardCategoryName = JsonUtils.getString(json, "CardCategoryName", null);
        cardCategoryDescription = JsonUtils.getString(json, "CardCategoryDescription", null);
        setId = JsonUtils.getString(json, "SetID", null);
        gpsLatitude = JsonUtils.getDouble(json, "GPSLatitude");
        gpsLongitude = JsonUtils.getDouble(json, "GPSLongitude");
        ownerId = JsonUtils.getLong(json, "OwnerID");
        // This is read last, so the JSON value replaces any systemWideAccess that
        // applyAuthorization set during parseData.
        systemWideAccess = JsonUtils.getBoolean(json, "IsSystemWideAccess");
    }

    public final boolean hasKeyType()
    {
        return keyType != null;
    }

    @Override
    public final String toString() {
        // rowId is always formatted as null. If type or systemCode is null, intValue or longValue
        // throws and the catch falls back to Object's default string; this happens for a keyType
        // record, which never sets type here.
        try {
            return String.format(Locale.US, "rowId=%d, num=%d, type=%s, serial=%d, sys=%s, data=%s", new Object[] {
                null, num, Integer.toHexString(type.intValue()), serial,
                TRByteUtils.padLeft(Long.toHexString(systemCode.longValue()), 4).toUpperCase(), TRByteUtils.toHexString(data)
            });
        } catch(Exception exception) {
            return super.toString();
        }
    }

    /**
     * Numeric authorization type, set only by applyAuthorization.
     */
    public Integer authTypeNumber;
    public String accessCategoryDescription;
    public String accessCategoryName;
    public String cardCategoryDescription;
    public String cardCategoryName;
    /**
     * Raw payload stored by parseData, shared with the array that was passed in.
     */
    public byte data[];
    public String deviceName;
    public String deviceNameDescription;
    public String deviceOwnerName;
    public Long expirationEnd;
    public Long expirationStart;
    public final HashMap extras;
    public Double gpsLatitude;
    public Double gpsLongitude;
    /**
     * When non-null, parseData takes the protobuf path.
     */
    public Integer keyType;
    public Integer num;
    public Long ownerId;
    public Long permissionId;
    public String permissionDescription;
    public String permissionName;
    /**
     * On the binary path this is 0 rather than null when the type has no serial field.
     */
    public Long serial;
    public String setId;
    /**
     * On the binary path this is 0 rather than null when the type has no system-code field.
     */
    public Long systemCode;
    public Boolean systemWideAccess;
    /**
     * Set only on the binary path, from byte 2 read as 0 to 255.
     */
    public Integer type;
}

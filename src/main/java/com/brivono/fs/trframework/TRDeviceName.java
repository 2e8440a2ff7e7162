package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONObject;

import codec.TRByteUtils;
import app.auth.AppSettings;

/**
 * A named device configuration. It crosses a Parcel as one JSON string, which the Parcel
 * constructor parses back.
 */
public final class TRDeviceName implements Parcelable
{
    public static final Parcelable.Creator<TRDeviceName> CREATOR = new ParcelCreator( 6 );
    public Long ownerId;
    public String deviceName;
    public Long accessCategoryId;
    public Long deviceNameId;

    public Integer beaconPeriodMs;
    public Integer beaconTxPower;

    public String description;

    public Double gpsLatitude;
    public Double gpsLongitude;
    public Boolean iBeaconEnabled;
    public byte[] iBeaconUuidBytes;
    public String eventDataEnabled;
    public Integer iBeaconMajor;
    public Integer iBeaconMinor;
    public Byte iBeaconPower;

    public TROwner owner;
    public Long assignedDeviceSerial;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @NonNull
    @Override
    public String toString()
    {
        try
        {
            // If formatting throws, this falls back to the default Object.toString.
            return String.format( Locale.US,"deviceName: %s, deviceNameId: %d, ownerId: %d", deviceName, deviceNameId, ownerId );
        }
        catch( Exception ex )
        {
            return super.toString();
        }
    }

    public TRDeviceName( Parcel parcel )
    {
        // The whole object travels as a single JSON string. If parsing yields null, every field
        // stays null.
        JSONObject json = AppSettings.parseJson( parcel.readString() );
        if( json != null )
        {
            accessCategoryId = AppSettings.getLong( json, "accessCategoryId" );
            // ownerId and the owner object below are both read from the "owner" key.
            ownerId = AppSettings.getLong( json, "owner" );
            // The integer readers pass 0 as a fallback. The Long, Double and Boolean readers take
            // no fallback.
            beaconPeriodMs = AppSettings.getInt( json, "beaconPeriodMs", 0 );
            beaconTxPower = AppSettings.getInt( json, "beaconTxPower", 0 );
            description = AppSettings.getString( json, "description", null );
            deviceName = AppSettings.getString( json, "deviceName", null );
            deviceNameId = AppSettings.getLong( json, "deviceNameId" );
            gpsLatitude = AppSettings.getDouble( json, "gpsLatitude" );
            gpsLongitude = AppSettings.getDouble( json, "gpsLongitude" );
            iBeaconEnabled = AppSettings.getBoolean( json, "iBeaconEnabled" );
            eventDataEnabled = AppSettings.getString( json, "eventDataEnabled", null );

            String beaconUuid = AppSettings.getString( json, "iBeaconUuid", null );
            // The UUID travels as a string and is turned back into bytes here. It must stay in
            // step with encodeBytes in writeToParcel.
            iBeaconUuidBytes = AppSettings.parseBytes( beaconUuid );

            iBeaconMajor = AppSettings.getInt( json, "iBeaconMajor", 0 );
            iBeaconMinor = AppSettings.getInt( json, "iBeaconMinor", 0 );
            // The cast keeps only the low 8 bits, so 200 becomes -56.
            iBeaconPower = (byte) AppSettings.getInt( json, "iBeaconPower", 0 );

            assignedDeviceSerial = AppSettings.getLong( json, "assignedDeviceSerial" );

            // Reset first so that owner is null unless the JSON carries an owner object.
            owner = null;
            JSONObject ownerJson = AppSettings.getJsonObject( json, "owner" );
            if ( ownerJson != null )
            {
                owner = new TROwner();
                owner.fillFromJson(ownerJson);
            }
        }
    }

    @Override
    public void writeToParcel( Parcel parcel, int i )
    {
        // Keys come from DeviceConfigKey here, while the Parcel constructor uses string literals.
        // The two sets must match or fields are lost on a round trip.
        JSONObject json = new JSONObject();

        AppSettings.put( json, DeviceConfigKey.accessCategoryId, accessCategoryId );
        AppSettings.put( json,  DeviceConfigKey.ownerId, ownerId );
        AppSettings.put( json,  DeviceConfigKey.beaconPeriodMs, beaconPeriodMs );
        AppSettings.put( json,  DeviceConfigKey.beaconTxPower, beaconTxPower );
        AppSettings.put( json,  DeviceConfigKey.description, description );
        AppSettings.put( json,  DeviceConfigKey.deviceName, deviceName );
        AppSettings.put( json,  DeviceConfigKey.deviceNameId, deviceNameId );
        AppSettings.put( json,  DeviceConfigKey.gpsLatitude, gpsLatitude );
        AppSettings.put( json,  DeviceConfigKey.gpsLongitude, gpsLongitude );
        AppSettings.put( json,  DeviceConfigKey.iBeaconEnabled, iBeaconEnabled );
        AppSettings.put( json,  DeviceConfigKey.eventDataEnabled, eventDataEnabled );
        AppSettings.put( json,  DeviceConfigKey.iBeaconUuid, AppSettings.encodeBytes( iBeaconUuidBytes ) );
        AppSettings.put( json,  DeviceConfigKey.iBeaconMajor, iBeaconMajor );
        AppSettings.put( json,  DeviceConfigKey.iBeaconMinor, iBeaconMinor );
        AppSettings.put( json,  DeviceConfigKey.iBeaconPower, iBeaconPower );
        AppSettings.put( json,  DeviceConfigKey.assignedDeviceSerial, assignedDeviceSerial );
        // No owner means no owner entry is written at all.
        if ( owner != null )
        {
            AppSettings.put( json, DeviceConfigKey.owner, owner.toJson() );
        }

        // Exactly one string is written. Anything new has to go inside the JSON, because the
        // Parcel constructor reads a single string.
        parcel.writeString( json.toString() );
    }

    /**
     * Returns the access category id of this device.
     * @return The access category id of this device.
     */
    @Nullable
    public Long getAccessCategoryId()
    {
        return accessCategoryId;
    }


    /**
     * Returns the assigned device serial associated with this device.
     * @return The assigned device serial or null if the device does not have one set.
     */
    @Nullable
    public Long getAssignedDeviceSerial()
    {
        return assignedDeviceSerial;
    }

    /**
     * Returns the beacon period in milliseconds.
     *
     * @return The beacon period in milliseconds.
     */
    @Nullable
    public Integer getBeaconPeriodMs()
    {
        return beaconPeriodMs;
    }

    /**
     * Returns the beacon transmission power.
     *
     * @return The beacon transmission power.
     */
    @Nullable
    public Integer getBeaconTxPower()
    {
        return beaconTxPower;
    }

    /**
     * Returns the description.
     *
     * @return The description.
     */
    @Nullable
    public String getDescription()
    {
        return description;
    }

    /**
     * Returns the device name.
     * @return The device name.
     */
    @NonNull
    public String getDeviceName()
    {
        return deviceName;
    }

    /**
     * Returns the device name identifier.
     * @return The device name identifier.
     */
    @NonNull
    public Long getDeviceNameId()
    {
        return deviceNameId;
    }

    /**
     * Returns the event data enabled value.
     *
     * @return The event data enabled value.
     */
    @Nullable
    public String getEventDataEnabled()
    {
        return eventDataEnabled;
    }

    /**
     * Returns the GPS latitude.
     *
     * @return The GPS latitude.
     */
    @Nullable
    public Double getGpsLatitude()
    {
        return gpsLatitude;
    }

    /**
     * Returns the GPS longitude.
     *
     * @return The GPS longitude.
     */
    @Nullable
    public Double getGpsLongitude()
    {
        return gpsLongitude;
    }

    /**
     * Returns the iBeacon major number.
     *
     * @return The iBeacon major.
     */
    @Nullable
    public Integer getIBeaconMajor()
    {
        return iBeaconMajor;
    }

    /**
     * Returns the iBeacon minor number.
     *
     * @return The iBeacon minor.
     */
    @Nullable
    public Integer getIBeaconMinor()
    {
        return iBeaconMinor;
    }

    /** Returns the iBeacon power. */
    @Nullable
    public Byte getIBeaconPower()
    {
        return iBeaconPower;
    }

    /**
     * Returns the UUID of the iBeacon.
     *
     * @return The iBeacon UUID.
     */
    @Nullable
    public String getIBeaconUuid()
    {
        // The UUID is kept as raw bytes and formatted on every call.
        return TRByteUtils.formatBytes(this.iBeaconUuidBytes);
    }

    /**
     * This is a reference to the TROwner that represents this device's owner.
     *
     * @return The device owner.
     */
    @NonNull
    public TROwner getOwner()
    {
        return owner;
    }

    /**
     * Returns the owner identifier.
     * @return The owner identifier.
     */
    @NonNull
    public Long getOwnerId()
    {
        return ownerId;
    }

    /**
     * Returns whether iBeacon is enabled.
     *
     * @return Whether iBeacon is enabled.
     */
    @Nullable
    public Boolean getiBeaconEnabled()
    {
        return iBeaconEnabled;
    }

    /**
     * Only the owner object changes; ownerId keeps its previous value.
     */
    public void setOwner( TROwner owner )
    {
        this.owner = owner;
    }
}

/*
 * Mutable record of one broker command exchange, filled in by the response handlers and passed
 * between components as a Parcelable. Parceling writes the JSON from toJsonObject as a single
 * string, and the Parcel constructor reads it back through fillFromJson. Only fields present in
 * that JSON survive the round trip: entries, config, the four statuses, tick count and offset,
 * extra data, error and message are not written. requestLocation asks the config's location
 * provider, if one is set, for a location.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONObject;

import app.auth.AppSettings;
import model.ScanStatus;
import util.TRByteUtils;

public final class CommandState implements Parcelable, JsonSerializable {
    public int exitCode;
    public byte[] rawResponse;
    public int lastCommand;
    public long keytime;
    public double adjustedTicks;
    public long brokerReferenceTime;
    public long brokerTime;
    public byte[] rawBatteryStatus;
    public short firmwareVersion;
    public short productCode;
    public short familyCode;
    public int mtu;
    public int connectionMode;
    public ConnectionStats metrics;
    /**
     * This raw-typed list is created with the object and is final, so it is never null.
     */
    public final ArrayList entries = new ArrayList<>();
    public BrokerSessionConfig config;
    public ScanStatus startStatus;
    public ScanStatus connectStatus;
    public ScanStatus commandStatus;
    public ScanStatus endStatus;
    public long tickCount;
    public long tickOffset;
    public byte[] extraData;
    public TRError error;
    public String message;

    public CommandState() {
        TRByteUtils.currentTicks();
    }

    public void requestLocation() {
        // config must be set before this call, or reading its provider throws a
        // NullPointerException.
        final TRLocationProvider provider = config.locationProvider;
        if (provider != null) {
            provider.getLocation();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(toJsonObject().toString());
    }

    /**
     * Android requires this static CREATOR field to rebuild instances from a Parcel; ParcelCreator
     * is given kind 16.
     */
    public static final Creator<CommandState> CREATOR = new ParcelCreator(16);

    public CommandState(Parcel parcel) {
        JSONObject json = AppSettings.parseObject(parcel.readString());
        // If the string does not parse to an object, every field keeps its default and metrics
        // stays null.
        if (json != null) {
            fillFromJson(json);
        }
    }

    @Override
    public void fillFromJson(JSONObject json) {
        keytime = AppSettings.getLong(json, "keytime");
        adjustedTicks = AppSettings.getDouble(json, "adjustedTicks");
        brokerReferenceTime = AppSettings.getLong(json, "brokerReferenceTime");
        brokerTime = AppSettings.getLong(json, "brokerTime");
        mtu = AppSettings.getInt(json, "mtu", 0);
        exitCode = AppSettings.getInt(json, "exitCode", 0);
        lastCommand = AppSettings.getInt(json, "lastCommand", 0);
        connectionMode = AppSettings.getInt(json, "connectionMode", 0);
        // Shorts are stored as JSON ints and narrowed back with a cast; missing ints default to 0.
        firmwareVersion = (short) AppSettings.getInt(json, "firmwareVersion", 0);
        familyCode = (short) AppSettings.getInt(json, "familyCode", 0);
        productCode = (short) AppSettings.getInt(json, "productCode", 0);
        String rawStatus = AppSettings.getString(json, "rawBatteryStatus", null);
        // A missing hex string leaves rawBatteryStatus unchanged, which is null for a freshly
        // parceled object.
        if (rawStatus != null) {
            rawBatteryStatus = TRByteUtils.fromHex(rawStatus);
        }
        // metrics is cleared first so JSON without a metrics entry ends with null rather than a
        // stale value.
        metrics = null;
        JSONObject val = (JSONObject) AppSettings.getObject(JSONObject.class, json, "metrics");
        if (val != null) {
            metrics = new ConnectionStats();
            metrics.fillFromJson(val);
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        AppSettings.put(json, "keytime", keytime);
        AppSettings.put(json, "adjustedTicks", adjustedTicks);
        AppSettings.put(json, "brokerReferenceTime", brokerReferenceTime);
        AppSettings.put(json, "brokerTime", brokerTime);
        // metrics must be non-null here; otherwise this call throws, and so does writeToParcel,
        // which relies on it.
        AppSettings.put(json, "metrics", metrics.toJsonObject());
        AppSettings.put(json, "mtu", mtu);
        AppSettings.put(json, "exitCode", exitCode);
        AppSettings.put(json, "lastCommand", lastCommand);
        AppSettings.put(json, "connectionMode", connectionMode);
        AppSettings.put(json, "firmwareVersion", firmwareVersion);
        AppSettings.put(json, "familyCode", familyCode);
        AppSettings.put(json, "productCode", productCode);
        // The status bytes are stored as hex and decoded with fromHex in fillFromJson.
        AppSettings.put(json, "rawBatteryStatus", TRByteUtils.toHex(rawBatteryStatus));
        return json;
    }
}

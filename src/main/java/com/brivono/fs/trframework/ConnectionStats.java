/*
 * Each connection stage has a TimeRange, and each broker command adds one to a list. Counters
 * track attempts and packet traffic. finishSession closes every range and the last command range.
 * Duration helpers sum selected ranges. The state round-trips through JSON with matching keys, and
 * parceling writes that JSON as a single string.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.auth.AppSettings;

/**
 * The purpose here is to hold generic statistical information about a connection
 * over its lifetime.
 */
public final class ConnectionStats implements Parcelable, JsonSerializable {

	// Stage timing
	public final TimeRange sessionTime = new TimeRange();
	/**
	 * These references are final, so fillFromJson updates the existing TimeRange objects in place.
	 */
	public final TimeRange connectTime = new TimeRange();
	public final TimeRange serviceDiscoveryTime = new TimeRange();
	public final TimeRange characteristicSetupTime = new TimeRange();
	public final TimeRange authenticateTime = new TimeRange();
	public final TimeRange openLockTime = new TimeRange();
	public final TimeRange disconnectTime = new TimeRange();
	public final TimeRange userIntentTime = new TimeRange();
	/**
	 * Holds one range per broker command. Only the last entry is ended by finishLastCommand.
	 */
	public final ArrayList<TimeRange> brokerCommandTimes = new ArrayList<TimeRange>();
	// Stage attempts
	public int connectAttempts = 0;
	public int serviceDiscoveryAttempts = 0;
	public int characteristicSetupAttempts = 0;
	// Transmissions
	public int txTotalPackets = 0;
	public int txRetryPackets = 0;
	public int rxTotalPackets = 0;

	public int txMissedPacketRequestCount = 0;
	public int rxMissedPacketRequestCount = 0;
	public int rxBadChecksumCount = 0;

	/**
	 * Does nothing when no command has been recorded.
	 */
	public void finishLastCommand() {
		if (brokerCommandTimes.size() > 0) { brokerCommandTimes.get(brokerCommandTimes.size() - 1).markEnd(true); }
	}

	/**
	 * sessionTime is ended with markEnd(true) while the stage ranges use markEnd(false). The
	 * flag's effect lies in TimeRange.
	 */
	public void finishSession() {
		sessionTime.markEnd(true);
		connectTime.markEnd(false);
		serviceDiscoveryTime.markEnd(false);
		characteristicSetupTime.markEnd(false);
		authenticateTime.markEnd(false);
		openLockTime.markEnd(false);
		disconnectTime.markEnd(false);
		// If user intent never started, its start is backdated to the session start, so its
		// duration spans the whole session.
		if (userIntentTime.startTime == 0) {
			userIntentTime.startTime = sessionTime.startTime;
		}
		userIntentTime.markEnd(false);
		finishLastCommand();
	}

	/**
	 * Marks the start of userIntentTime. finishSession ends it later.
	 */
	public void endUserIntentTime() {
		userIntentTime.markStart();
	}

	/**
	 * Returns 0 when no commands were recorded, and otherwise the sum of every recorded command
	 * duration.
	 */
	public long totalBrokerCommandTime() {
		long time = 0;
		for (TimeRange t : brokerCommandTimes ) {
			time += t.getDuration();
		}
		return time;
	}

	/**
	 * Counts only connect, service discovery and characteristic setup. Authentication, lock and
	 * disconnect time are left out.
	 */
	public long totalSetupTime() {
		return connectTime.getDuration() + serviceDiscoveryTime.getDuration() + characteristicSetupTime.getDuration();
	}

	@Override
	public void fillFromJson(JSONObject json) {
		// Any missing counter key defaults to 0.
		connectAttempts = AppSettings.getInt(json, "connectAttempts", 0);
		serviceDiscoveryAttempts = AppSettings.getInt(json, "serviceDiscoveryAttempts", 0);
		characteristicSetupAttempts = AppSettings.getInt(json, "characteristicSetupAttempts", 0);

		txTotalPackets = AppSettings.getInt(json, "txTotalPackets", 0);
		txRetryPackets = AppSettings.getInt(json, "txRetryPackets", 0);
		rxTotalPackets = AppSettings.getInt(json, "rxTotalPackets", 0);

		txMissedPacketRequestCount = AppSettings.getInt(json, "txMissedPacketRequestCount", 0);
		rxMissedPacketRequestCount = AppSettings.getInt(json, "rxMissedPacketRequestCount", 0);
		rxBadChecksumCount = AppSettings.getInt(json, "rxBadChecksumCount", 0);

		sessionTime.fillFromJson(AppSettings.getJsonObject(json, "sessionTime"));
		connectTime.fillFromJson(AppSettings.getJsonObject(json, "connectTime"));
		serviceDiscoveryTime.fillFromJson(AppSettings.getJsonObject(json, "serviceDiscoveryTime"));
		characteristicSetupTime.fillFromJson(AppSettings.getJsonObject(json, "characteristicSetupTime"));
		authenticateTime.fillFromJson(AppSettings.getJsonObject(json, "authenticateTime"));
		openLockTime.fillFromJson(AppSettings.getJsonObject(json, "openLockTime"));
		disconnectTime.fillFromJson(AppSettings.getJsonObject(json, "disconnectTime"));
		userIntentTime.fillFromJson(AppSettings.getJsonObject(json, "userIntentTime"));

		JSONArray list = AppSettings.getJsonArray(json, "brokerCommandTimes");
		// Clearing first makes repeated fills replace the list rather than append to it.
		brokerCommandTimes.clear();
		brokerCommandTimes.addAll(AppSettings.parseList(TimeRange.class, list));
	}

	@Override
	public JSONObject toJsonObject() {
		// The keys written here match those read in fillFromJson, so toJsonObject followed by
		// fillFromJson restores the same values.
		JSONObject json = new JSONObject();

		AppSettings.putValue(json, "sessionTime", sessionTime.toJsonObject());
		AppSettings.putValue(json, "connectTime", connectTime.toJsonObject());
		AppSettings.putValue(json, "serviceDiscoveryTime", serviceDiscoveryTime.toJsonObject());
		AppSettings.putValue(json, "characteristicSetupTime", characteristicSetupTime.toJsonObject());
		AppSettings.putValue(json, "authenticateTime", authenticateTime.toJsonObject());
		AppSettings.putValue(json, "openLockTime", openLockTime.toJsonObject());
		AppSettings.putValue(json, "disconnectTime", disconnectTime.toJsonObject());
		AppSettings.putValue(json, "userIntentTime", userIntentTime.toJsonObject());

		AppSettings.putValue(json, "connectAttempts", connectAttempts);
		AppSettings.putValue(json, "serviceDiscoveryAttempts", serviceDiscoveryAttempts);
		AppSettings.putValue(json, "characteristicSetupAttempts", characteristicSetupAttempts);

		AppSettings.putValue(json, "txTotalPackets", txTotalPackets);
		AppSettings.putValue(json, "txRetryPackets", txRetryPackets);
		AppSettings.putValue(json, "rxTotalPackets", rxTotalPackets);

		AppSettings.putValue(json, "txMissedPacketRequestCount", txMissedPacketRequestCount);
		AppSettings.putValue(json, "rxMissedPacketRequestCount", rxMissedPacketRequestCount);
		AppSettings.putValue(json, "rxBadChecksumCount", rxBadChecksumCount);

		AppSettings.putList(json, "brokerCommandTimes", brokerCommandTimes);
		return json;
	}

	public ConnectionStats() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The whole state travels as one JSON string, which the Parcel constructor reads back.
		parcel.writeString(toJsonObject().toString());
	}

	public ConnectionStats(Parcel p) {
		JSONObject json = AppSettings.parseJson(p.readString());
		// If the string cannot be parsed, the object keeps its zero counters and fresh ranges.
		if (json != null) { fillFromJson(json); }
	}

	public static final Creator<ConnectionStats> CREATOR = new ParcelCreator(15);
}

/*
 * Static Bluetooth helpers. They read the adapter state, keep one GattConnection per device
 * address in a shared static map, and expand a four-hex-digit UUID string onto the Bluetooth base
 * UUID.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import app.auth.AppSettings;

/** @exclude */
public abstract class BluetoothUtils {
	
	/**
	 * Returns a BluetoothAdapter state constant. Returns null when the manager or adapter is
	 * missing or any call throws.
	 */
	public static Integer getBluetoothAdapterState(Context context) {
		try {
			final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager != null) {
				final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
				if (bluetoothAdapter != null) {
					return bluetoothAdapter.getState();
				}
			}
		} catch (Exception e) {
			// State unavailable
		}
		return null;
	}

	/**
	 * Keyed by device address and shared by every caller of this class.
	 */
	public static HashMap<String, GattConnection> sessions = new HashMap<String, GattConnection>();

	/**
	 * Because it goes through getOrCreateSession, this creates and stores a session if the device
	 * has none yet.
	 */
	public static void disconnectSession(final BrokerDevice device) {
		GattConnection session = getOrCreateSession(device);
		if (session != null) {
        	session.startDisconnectWatchdog(null);
		}
	}

	/**
	 * Returns null for an empty address. Otherwise it reuses the stored session, or creates one
	 * and stores it when the entry is absent or null.
	 */
	public static GattConnection getOrCreateSession(BrokerDevice device) {
		GattConnection session = null;

		String address = device.getAddress();
		if (AppSettings.isNotEmpty(address)) {
			if (sessions.containsKey(address)) {
				session = sessions.get(address);
			}
			if (session == null) {
				session = new GattConnection(device);
				sessions.put(address, session);
			}
		}

		return session;
	}

	/**
	 * For example, "ABCD" decodes to 2 bytes and gives 0000ABCD-0000-1000-8000-00805F9B34FB.
	 * "ABCDEF" decodes to 3 bytes and gives null, as do empty and non-hex input.
	 */
	public static UUID parseUuid16(String uuidString) {
        try {
            final String uuid16Filter = "0000%s-0000-1000-8000-00805F9B34FB";
            // A 16-bit UUID is exactly two bytes of hex
            boolean isValid16 = false;
            if (!AppSettings.isEmpty(uuidString)) {
                byte[] uuidBytes = AppSettings.hexToBytes(uuidString);
                isValid16 = (uuidBytes != null && uuidBytes.length == 2);
            }
            if (isValid16) {
                // The original text is inserted rather than the decoded bytes, so its letter case
                // passes through to UUID.fromString.
                final String formattedUuid = String.format(Locale.US, uuid16Filter, uuidString);
                if (AppSettings.isNotEmpty(formattedUuid)) {
                    return UUID.fromString(formattedUuid);
                }
            }
        } catch (Exception e) {
            // Invalid UUID string
        }
        return null;
    }

}

/*
 * Orders TRDevice objects by one field chosen by an integer key, with a boolean flag passed along
 * to set the direction; a null device compares equal to anything.
 */
package com.brivono.fs.trframework;

import java.util.Comparator;

public final class DeviceComparator implements Comparator {

    /**
     * Keys 0 to 3 pick average RSSI, broker battery level, time since last update and serial
     * number; any other key, for example 7, sorts by name.
     */
    public final int compareDevices(TRDevice obj1, TRDevice obj2) {
        int i = sortKey;
        switch (i) {
            default:
                // Names compare case-insensitively, with a null name treated as "". With the flag
                // set, obj1's name is compared against obj2's, so "alpha" sorts before "Beta";
                // with the flag cleared the operands swap and that order reverses.
                return !(obj1 == null || obj2 == null) ? (descending ? String.CASE_INSENSITIVE_ORDER.compare(obj1.getDeviceName() != null ? obj1.getDeviceName() : "", obj2.getDeviceName() != null ? obj2.getDeviceName() : "") : String.CASE_INSENSITIVE_ORDER.compare(obj2.getDeviceName() != null ? obj2.getDeviceName() : "", obj1.getDeviceName() != null ? obj1.getDeviceName() : "")) : 0;
            case 0:
                return !(obj1 == null || obj2 == null) ? TRDevice.compareInt(obj1.getAverageRssiValue(), obj2.getAverageRssiValue(), descending) : 0;
            case 1:
                return !(obj1 == null || obj2 == null) ? TRDevice.compareInt(obj1.getBrokerBatteryLevel(), obj2.getBrokerBatteryLevel(), descending) : 0;
            case 2:
                return !(obj1 == null || obj2 == null) ? TRDevice.compareLong(obj1.getTimeSinceLastUpdate(), obj2.getTimeSinceLastUpdate(), descending) : 0;
            case 3:
                return !(obj1 == null || obj2 == null) ? TRDevice.compareLong(obj1.getSerialNumberAsLong(), obj2.getSerialNumberAsLong(), descending) : 0;
        }
    }

    @Override
    public final int compare(Object obj, Object obj1) {
        switch (sortKey) {
            default:
                return compareDevices((TRDevice) obj, (TRDevice) obj1);
            case 0:
                return compareDevices((TRDevice) obj, (TRDevice) obj1);
            case 1:
                return compareDevices((TRDevice) obj, (TRDevice) obj1);
            case 2:
                return compareDevices((TRDevice) obj, (TRDevice) obj1);
            case 3:
                return compareDevices((TRDevice) obj, (TRDevice) obj1);
        }
    }

    /**
     * Both are fixed at construction, so one comparator instance always sorts the same way.
     */
    public final int sortKey;
    public final boolean descending;

    public DeviceComparator(boolean flag, int i) {
        sortKey = i;
        descending = flag;
    }
}

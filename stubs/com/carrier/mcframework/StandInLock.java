/* Plain stand-in for the lock the Carrier MCFramework SDK talks to over Bluetooth: one lock on this machine, with no radio. */
package com.carrier.mcframework;

import java.util.ArrayList;

/**
 * The one lock a scan finds. It accepts any non-blank service code and opens only for its own
 * serial number, counting each opening.
 */
public class StandInLock {
    public static final String SERIAL_NUMBER = "STANDIN-0001";

    public final MCDevice device = new MCDevice(SERIAL_NUMBER, "Stand-in Lock", -60.0);
    public int unlockCount = 0;

    public boolean acceptsServiceCode(String serviceCode) {
        return serviceCode != null && !serviceCode.trim().isEmpty();
    }

    public ArrayList<MCDevice> scan() {
        ArrayList<MCDevice> found = new ArrayList<>();
        found.add(device);
        return found;
    }

    public boolean unlock(String serialNumber) {
        if (!SERIAL_NUMBER.equals(serialNumber))
            return false;
        unlockCount++;
        return true;
    }
}

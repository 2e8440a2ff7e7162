/* Plain stand-in for the lock the Carrier MCFramework SDK talks to over Bluetooth: two locks on this machine, with no radio. */
package com.carrier.mcframework;

import java.util.ArrayList;

/**
 * The two locks a scan finds. It accepts any non-blank service code and opens only for either
 * lock's serial number, counting each opening.
 */
public class StandInLock {
    public static final String SERIAL_NUMBER = "STANDIN-0001";
    public static final String SECOND_SERIAL_NUMBER = "STANDIN-0002";

    public final MCDevice device = new MCDevice(SERIAL_NUMBER, "Stand-in Lock", -60.0);
    public final MCDevice secondDevice = new MCDevice(SECOND_SERIAL_NUMBER, "Stand-in Lock 2", -60.0);
    public int unlockCount = 0;

    public boolean acceptsServiceCode(String serviceCode) {
        return serviceCode != null && !serviceCode.trim().isEmpty();
    }

    public ArrayList<MCDevice> scan() {
        ArrayList<MCDevice> found = new ArrayList<>();
        found.add(device);
        found.add(secondDevice);
        return found;
    }

    public boolean unlock(String serialNumber) {
        if (!SERIAL_NUMBER.equals(serialNumber) && !SECOND_SERIAL_NUMBER.equals(serialNumber))
            return false;
        unlockCount++;
        return true;
    }
}

/*
 * Maps integer lock-type codes to constants, and each constant keeps its code in value.
 */
package com.mellarel.app.pulse.PayloadHelper;

/**
 * Lock types supported.
 */

public enum AccessControlSystem {
    /**
     * Visionline lock type.
     */
    Visionline(1),
    /**
     * Unrecognized lock type.
     */
    SystemUnknown(-1);
    public final int value;
    private AccessControlSystem(int value) {
        this.value = value;
    }
    /**
     * The loop scans values() for a matching code and falls back to SystemUnknown, so 1 gives
     * Visionline and 7 gives SystemUnknown.
     */
    public static AccessControlSystem fromInt(int value) {
        AccessControlSystem result = AccessControlSystem.SystemUnknown;
        for (AccessControlSystem i : AccessControlSystem.values()) {
            if (i.value == value) {
                result = i;
                break;
            }
        }
        return result;
    }
}

package com.mellarel.app.pulse.PayloadHelper;

/**
 * Battery status of lock
 *
 */
public enum ReaderBatteryStatus {
    /**
     * Battery status is good.
     */
    Good (0),
    /**
     * Battery status is low.
     */
    Warning (1),
    /**
     * Battery status is critical.
     */
    Critical (2),
    /**
     * Battery status cannot be detected.
     */
    NotApplicable (-1);
    public final int value;
    private ReaderBatteryStatus(int value) {
        this.value = value;
    }
    /**
     * Linear search over the declared values. Unmatched numbers such as 3 fall back to
     * NotApplicable, the same result as an explicit -1.
     */
    public static ReaderBatteryStatus fromInt(int value) {
        ReaderBatteryStatus result = ReaderBatteryStatus.NotApplicable;
        for (ReaderBatteryStatus i : ReaderBatteryStatus.values()) {
            if (i.value == value) {
                result = i;
                break;
            }
        }
        return result;
    }
}

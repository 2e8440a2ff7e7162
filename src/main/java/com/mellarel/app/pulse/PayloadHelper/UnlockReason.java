package com.mellarel.app.pulse.PayloadHelper;

/**
 * Provides reason for unlock trigger.
 *
 */
public enum UnlockReason {
    /**
     * Unlocked with guest key.
     */
    OpenedByGuestKey (1),
    /**
     * Unlocked with staff key.
     */
    OpenedByStaffKey (16),
    /**
     * Unlocked with special key.
     */
    OpenedbySpecialKey (32),
    /**
     * Not provided by data packet.
     */
    NotApplicable (1);
    public final int value;
    private UnlockReason(int value) {
        this.value = value;
    }
    /**
     * The loop stops at the first constant in declaration order whose value matches. Numbers
     * matching none, such as 2, fall back to NotApplicable.
     */
    public static UnlockReason fromInt(int value) {
        UnlockReason result = UnlockReason.NotApplicable;
        for (UnlockReason i : UnlockReason.values()) {
            if (i.value == value) {
                result = i;
                break;
            }
        }
        return result;
    }
}

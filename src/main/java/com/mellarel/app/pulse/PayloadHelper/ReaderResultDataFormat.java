package com.mellarel.app.pulse.PayloadHelper;

/**
 * Describes the format of the received data.
 */
public enum ReaderResultDataFormat {
    /**
     * Standard data format.
     */
    Standard (1),
    /**
     * Type could not be determined.
     */
    Unknown (-1);
    public final int value;
    private ReaderResultDataFormat(int value) {
        this.value = value;
    }
    /**
     * Returns Standard only for 1; every other input, including 0 and -1, maps to Unknown.
     */
    public static ReaderResultDataFormat fromInt(int value) {
        ReaderResultDataFormat result = ReaderResultDataFormat.Unknown;
        for (ReaderResultDataFormat i : ReaderResultDataFormat.values()) {
            if (i.value == value) {
                result = i;
                break;
            }
        }
        return result;
    }
}

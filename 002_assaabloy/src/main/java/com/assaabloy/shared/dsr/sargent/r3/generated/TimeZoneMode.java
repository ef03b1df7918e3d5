package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * How a time zone entry acts on the lock. The ordinal of a constant is its code on the wire.
 */
public enum TimeZoneMode {
    TIMEZONEMODE_ACCESS,
    TIMEZONEMODE_PASSAGE;

    private static final TimeZoneMode[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static TimeZoneMode intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

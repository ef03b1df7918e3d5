package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Logs that CMD_CLEARNVRAM clears; each is one bit of its 16-bit mask. The ordinal of a constant is its code on the wire.
 */
public enum NvramClearOptions {
    NVRAMCLEAROPTIONS_ALARMLOG,
    NVRAMCLEAROPTIONS_EVENTLOG,
    NVRAMCLEAROPTIONS_DECLINEDLOG,
    NVRAMCLEAROPTIONS_USERS,
    NVRAMCLEAROPTIONS_TIMEZONES,
    NVRAMCLEAROPTIONS_CALENDARS;

    private static final NvramClearOptions[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static NvramClearOptions intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

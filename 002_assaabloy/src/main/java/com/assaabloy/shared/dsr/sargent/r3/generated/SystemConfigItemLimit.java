package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * The limits a CMD_SYSTEMCONFIG sets. The ordinal of a constant is its code on the wire.
 */
public enum SystemConfigItemLimit {
    SYSTEMCONFIGITEMLIMIT_USERS,
    SYSTEMCONFIGITEMLIMIT_TIMEZONES,
    SYSTEMCONFIGITEMLIMIT_EXCEPTIONS,
    SYSTEMCONFIGITEMLIMIT_EXCEPTIONGROUPS,
    SYSTEMCONFIGITEMLIMIT_EVENTLOGENTRIES,
    SYSTEMCONFIGITEMLIMIT_DECLINEDLOGENTRIES,
    SYSTEMCONFIGITEMLIMIT_ALARMLOGENTRIES,
    SYSTEMCONFIGITEMLIMIT_NETWORKLOGENTRIES,
    SYSTEMCONFIGITEMLIMIT_COMMANDLOGENTRIES;

    private static final SystemConfigItemLimit[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static SystemConfigItemLimit intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

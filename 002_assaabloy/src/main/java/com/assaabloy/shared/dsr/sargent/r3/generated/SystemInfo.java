package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Tables a lock reports on CMD_SYSTEMINFO. The ordinal of a constant is its code on the wire.
 */
public enum SystemInfo {
    SYSTEMINFO_ACTIVEITEMS,
    SYSTEMINFO_FIRMLIMITS;

    private static final SystemInfo[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static SystemInfo intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

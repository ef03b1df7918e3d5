package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * System configuration groups of CMD_SYSTEMCONFIG. The ordinal of a constant is its code on the wire.
 */
public enum SystemConfigItem {
    SYSTEMCONFIGITEM_LIMITS;

    private static final SystemConfigItem[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static SystemConfigItem intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

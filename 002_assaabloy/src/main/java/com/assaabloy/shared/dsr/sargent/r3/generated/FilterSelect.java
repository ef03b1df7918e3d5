package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Which event filter CMD_FILTERS sets. The ordinal of a constant is its code on the wire.
 */
public enum FilterSelect {
    FILTERSELECT_RECORDING,
    FILTERSELECT_REPORTING;

    private static final FilterSelect[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static FilterSelect intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

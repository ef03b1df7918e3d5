package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Parts of the NVRAM a dump covers. The ordinal of a constant is its code on the wire.
 */
public enum NvramDumpSelect {
    NVRAMDUMPSELECT_ALL;

    private static final NvramDumpSelect[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static NvramDumpSelect intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

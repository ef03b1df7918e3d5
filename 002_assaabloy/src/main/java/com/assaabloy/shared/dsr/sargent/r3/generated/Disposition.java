package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * What CMD_MANAGEUSER does with a user position. The ordinal of a constant is its code on the wire.
 */
public enum Disposition {
    DISPOSITION_DELETE,
    DISPOSITION_ADD,
    DISPOSITION_MODIFY;

    private static final Disposition[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static Disposition intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Kinds of user entries on a lock. The ordinal of a constant is its code on the wire.
 */
public enum UserType {
    USERTYPE_NORMAL,
    USERTYPE_SUSPENDED;

    private static final UserType[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static UserType intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

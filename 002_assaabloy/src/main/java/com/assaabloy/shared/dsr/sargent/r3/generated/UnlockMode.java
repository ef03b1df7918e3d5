package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Remote lock and unlock modes. The ordinal of a constant is its code on the wire.
 */
public enum UnlockMode {
    UNLOCKMODE_LOCK,
    UNLOCKMODE_UNLOCK;

    private static final UnlockMode[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static UnlockMode intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

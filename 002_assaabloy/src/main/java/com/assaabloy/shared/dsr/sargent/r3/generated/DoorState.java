package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Door states reported in CONFIGITEM_DOORSTATE. The ordinal of a constant is its code on the wire.
 */
public enum DoorState {
    DOORSTATE_NONE,
    DOORSTATE_SECURED,
    DOORSTATE_DOORFORCED,
    DOORSTATE_KEYOVERRIDE,
    DOORSTATE_DOORAJAR;

    private static final DoorState[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static DoorState intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Events a lock logs. The ordinal of a constant is its code on the wire.
 */
public enum Event {
    EVENT_ACCESSGRANTED,
    EVENT_DOORLOCKED,
    EVENT_DOORUNLOCKED,
    EVENT_DOOROPENED,
    EVENT_DOORCLOSED,
    EVENT_LAST;

    private static final Event[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static Event intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

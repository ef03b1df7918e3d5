package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Actions of a send/expect script record. The ordinal of a constant is its code on the wire.
 */
public enum NetcommSexAction {
    NETCOMMSEXACTION_NONE,
    NETCOMMSEXACTION_ABORT,
    NETCOMMSEXACTION_NEXT,
    NETCOMMSEXACTION_SEND_FILE,
    NETCOMMSEXACTION_INTERFACE_DOWN,
    NETCOMMSEXACTION_INTERFACE_UP,
    NETCOMMSEXACTION_DELAY_ONLY,
    NETCOMMSEXACTION_COMM_SESSION,
    NETCOMMSEXACTION_DONE;

    private static final NetcommSexAction[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static NetcommSexAction intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

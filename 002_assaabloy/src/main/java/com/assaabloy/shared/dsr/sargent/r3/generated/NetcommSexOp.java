package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Parts of a send/expect script record. The ordinal of a constant is its code on the wire.
 */
public enum NetcommSexOp {
    NETCOMMSEXOP_RECORD,
    NETCOMMSEXOP_PRE_ACTION,
    NETCOMMSEXOP_FILE,
    NETCOMMSEXOP_SEND,
    NETCOMMSEXOP_WAIT,
    NETCOMMSEXOP_TIMEOUT_ACTION,
    NETCOMMSEXOP_EXPECT1_STRING,
    NETCOMMSEXOP_EXPECT1_ACTION,
    NETCOMMSEXOP_EXPECT2_STRING,
    NETCOMMSEXOP_EXPECT2_ACTION;

    private static final NetcommSexOp[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static NetcommSexOp intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

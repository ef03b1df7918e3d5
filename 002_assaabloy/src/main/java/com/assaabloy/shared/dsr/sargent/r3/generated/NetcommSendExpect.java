package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Operations on a lock's radio send/expect script (CMD_NETCOMMCONFIG). The ordinal of a constant is its code on the wire.
 */
public enum NetcommSendExpect {
    NETCOMMSENDEXPECT_ADD,
    /** Asks for the log of the script the lock last ran (has-data DUMPSENDEXPECTLOGV2 records). */
    NETCOMMSENDEXPECT_DUMPLOG;

    private static final NetcommSendExpect[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static NetcommSendExpect intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

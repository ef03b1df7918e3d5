package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Steps of CMD_PROXREADERCONFIG (the reader tunnel). The ordinal of a constant is its code on the wire.
 */
public enum ProxreaderConfigItem {
    PROXREADERCONFIGITEM_BEGINCONFIG,
    PROXREADERCONFIGITEM_ENDCONFIG,
    PROXREADERCONFIGITEM_RESETASSERT,
    PROXREADERCONFIGITEM_RESETRELEASE,
    PROXREADERCONFIGITEM_OPENTUNNEL,
    PROXREADERCONFIGITEM_BAUDRATE9600,
    PROXREADERCONFIGITEM_BAUDRATE115200,
    /** Writes one record of the lock's prox descriptor table: the record's bytes. */
    PROXREADERCONFIGITEM_SETDESCRIPTOR,
    /** Asks for the prox descriptor table (has-data PROXDESCRIPTOR records). */
    PROXREADERCONFIGITEM_GETDESCRIPTORS;

    private static final ProxreaderConfigItem[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static ProxreaderConfigItem intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

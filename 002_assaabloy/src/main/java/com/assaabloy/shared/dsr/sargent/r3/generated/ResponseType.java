package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * R3 response types (the byte after CMD_RESPONSE). The ordinal of a constant is its code on the wire.
 */
public enum ResponseType {
    RESPONSETYPE_OK,
    RESPONSETYPE_EARLYACK,
    RESPONSETYPE_HASDATA,
    RESPONSETYPE_ERROR,
    RESPONSETYPE_NOSESSION,
    RESPONSETYPE_BADPARAMETER,
    RESPONSETYPE_NECONFIGPARM,
    RESPONSETYPE_FIRMWAREERROR,
    RESPONSETYPE_NOHARDWARE,
    RESPONSETYPE_CREDENTIALCTRLCFGERROR,
    RESPONSETYPE_PINEXISTS;

    private static final ResponseType[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static ResponseType intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Manufacturing sub-commands carried by CMD_MFGCOMMAND. The ordinal of a constant is its code on the wire.
 */
public enum CmdMfgCommand {
    CMDMFG_ADCS,
    CMDMFG_LOCKSTATE,
    CMDMFG_SETCRYPTKEY,
    CMDMFG_REMOTEUNLOCK,
    CMDMFG_DUMPNVRAM,
    /** Writes the serial number on the lock's board: the number as ASCII. */
    CMDMFG_SETSERIALNUMBER;

    private static final CmdMfgCommand[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static CmdMfgCommand intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

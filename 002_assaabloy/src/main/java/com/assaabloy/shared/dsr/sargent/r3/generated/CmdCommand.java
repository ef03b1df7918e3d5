package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * R3 command codes (byte 1 of every command). The ordinal of a constant is its code on the wire.
 */
public enum CmdCommand {
    CMD_RESPONSE,
    CMD_EXTENDEDRESPONSE,
    CMD_HANDSHAKE,
    CMD_KILLSESSION,
    CMD_RESET,
    CMD_SELFTEST,
    CMD_QUERYSERIALNUMBER,
    CMD_QUERYVERSION,
    CMD_QUERYDATETIME,
    CMD_SETDATETIME,
    CMD_MANAGEUSER,
    CMD_DEFINETIMEZONE,
    CMD_DEFINECALENDAR,
    CMD_DEFINEEXCEPTION,
    CMD_DEFINEEXCEPTIONGROUP,
    CMD_ALARMLOGDUMP,
    CMD_EVENTLOGDUMP,
    CMD_DECLINEDLOGDUMP,
    CMD_CLEARNVRAM,
    CMD_NVRAMBACKUP,
    CMD_SETCONFIG,
    CMD_GETCONFIG,
    CMD_ALARMCONFIGURE,
    CMD_FILTERS,
    CMD_SYSTEMCONFIG,
    CMD_SYSTEMINFO,
    CMD_POWERTABLESELECTION,
    CMD_RMTAUTHRETRY,
    CMD_LOGWRITE,
    CMD_MFGCOMMAND,
    CMD_PROXREADERCONFIG,
    CMD_CREDENTIALCTRLCONFIG,
    CMD_NETCOMMCONFIG,
    CMD_DOWNLOADFIRMWARE,
    CMD_DOWNLOADFIRMWARETIMEOUT;

    private static final CmdCommand[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static CmdCommand intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

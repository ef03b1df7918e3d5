package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Steps and queries of CMD_CREDENTIALCTRLCONFIG. The ordinal of a constant is its code on the wire.
 */
public enum CredentialCtrlConfigItem {
    CREDENTIALCTRLCONFIGITEM_BEGINCONFIG,
    CREDENTIALCTRLCONFIGITEM_ENDCONFIG,
    CREDENTIALCTRLCONFIGITEM_GETFIRMWAREVERSION,
    CREDENTIALCTRLCONFIGITEM_GETHARDWAREVERSION,
    CREDENTIALCTRLCONFIGITEM_GETSERIALNUMBER;

    private static final CredentialCtrlConfigItem[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static CredentialCtrlConfigItem intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

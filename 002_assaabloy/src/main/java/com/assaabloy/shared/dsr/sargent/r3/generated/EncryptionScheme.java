package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * How the commands of a packet are encrypted (byte 5 of a packet). The ordinal of a constant is its code on the wire.
 */
public enum EncryptionScheme {
    ENCRYPTIONSCHEME_NONE,
    ENCRYPTIONSCHEME_AES,
    ENCRYPTIONSCHEME_AESIV;

    private static final EncryptionScheme[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static EncryptionScheme intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

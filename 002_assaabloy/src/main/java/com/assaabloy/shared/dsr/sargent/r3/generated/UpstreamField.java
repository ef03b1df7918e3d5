package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Field types inside a has-data response (byte 1 of a field). The ordinal of a constant is its code on the wire.
 */
public enum UpstreamField {
    UPSTREAMFIELD_NOTUSED,
    UPSTREAMFIELD_SERIALNUMBER,
    UPSTREAMFIELD_ALARMRECORD,
    UPSTREAMFIELD_EVENTLOGRECORD,
    UPSTREAMFIELD_DECLINEDRECORD,
    UPSTREAMFIELD_NETWORKLOG_RECORD;

    private static final UpstreamField[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static UpstreamField intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Alarms a lock reports and can be configured for. The ordinal of a constant is its code on the wire.
 */
public enum AlarmID {
    ALARMID_DOORFORCED,
    ALARMID_DOORAJAR,
    ALARMID_KEYOVERRIDE,
    ALARMID_BATTERYLOW,
    ALARMID_TAMPER;

    private static final AlarmID[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static AlarmID intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

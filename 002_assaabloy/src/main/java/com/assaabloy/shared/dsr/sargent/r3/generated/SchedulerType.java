package com.assaabloy.shared.dsr.sargent.r3.generated;

/**
 * Call-in schedulers of a lock (CONFIGITEM_SCHEDULER_TYPE). The ordinal of a constant is its code on the wire.
 */
public enum SchedulerType {
    SCHEDULERTYPE_OFF,
    SCHEDULERTYPE_HARDON,
    SCHEDULERTYPE_SIMPLE,
    SCHEDULERTYPE_DOM,
    SCHEDULERTYPE_DOW,
    SCHEDULERTYPE_HOD,
    SCHEDULERTYPE_COMMUSER;

    private static final SchedulerType[] VALUES = values();

    /**
     * The constant with the given wire code, or null for a code outside the table.
     */
    public static SchedulerType intToEnum(int code) {
        return code >= 0 && code < VALUES.length ? VALUES[code] : null;
    }
}

/*
 * Builds a read-only table at class loading that maps each configuration item name, with its
 * CONFIGITEM_ prefix, to the ConfigType of its value. It also lists the system limits, whose codes
 * are read from the generated SystemConfigItemLimit enum.
 */
package com.assaabloy.shared.dsr.model.internal.config;

import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItemLimit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The value type of every lock configuration item, by the name of its R3 ConfigItem, and the
 * system limits a lock reports.
 */
public final class ConfigConstants {

    public static final Map<String, ConfigType> configItems;

    static {
        // The table is filled in a local map and published only once it is complete.
        Map<String, ConfigType> items = new HashMap<>();
        for (String name : new String[] {"CALLBACKLATER", "DOORSTATE", "SCHEDULER_TYPE", "SCHEDULER_DOW", "DST_MODE",
                "DST_FORWARD_MONTH", "DST_FORWARD_DOW", "DST_FORWARD_OOD", "DST_FORWARD_HOUR", "DST_FORWARD_MINUTE",
                "DST_FORWARD_ADJUST", "DST_BACK_MONTH", "DST_BACK_DOW", "DST_BACK_OOD", "DST_BACK_HOUR",
                "DST_BACK_MINUTE", "DST_BACK_ADJUST"}) {
            // Each short name gets the prefix, so DST_MODE is stored as CONFIGITEM_DST_MODE with
            // type U8; a later put for the same key would replace the earlier type.
            items.put("CONFIGITEM_" + name, ConfigType.U8);
        }
        for (String name : new String[] {"RADIO_AES_ONLY", "NVRAMDIRTY", "BATTERY_LOW", "DST_SET"}) {
            items.put("CONFIGITEM_" + name, ConfigType.BOOL);
        }
        for (String name : new String[] {"VOLTAGE_AUXILIARY", "VOLTAGE_BATTERIES", "VOLTAGE_COINCELL",
                "SCHEDULER_PERIOD", "SCHEDULER_HM1", "SCHEDULER_HM2", "SCHEDULER_HM3", "SCHEDULER_HM4"}) {
            items.put("CONFIGITEM_" + name, ConfigType.U16);
        }
        items.put("CONFIGITEM_SCHEDULER_DOM", ConfigType.U32);
        items.put("CONFIGITEM_LOCKDESCRIPTION", ConfigType.STRING);
        items.put("CONFIGITEM_SCHEDULER_HOD", ConfigType.STRING);
        // Any write through this view throws UnsupportedOperationException, and looking up a name
        // not listed returns null.
        configItems = Collections.unmodifiableMap(items);
    }

    private ConfigConstants() {
    }

    /**
     * The system limits, each with the code of the R3 limit of the same name.
     */
    public enum SystemInfoItems {
        SYSTEMCONFIGITEMLIMIT_USERS,
        SYSTEMCONFIGITEMLIMIT_TIMEZONES,
        SYSTEMCONFIGITEMLIMIT_EXCEPTIONS,
        SYSTEMCONFIGITEMLIMIT_EXCEPTIONGROUPS,
        SYSTEMCONFIGITEMLIMIT_EVENTLOGENTRIES,
        SYSTEMCONFIGITEMLIMIT_DECLINEDLOGENTRIES,
        SYSTEMCONFIGITEMLIMIT_ALARMLOGENTRIES,
        SYSTEMCONFIGITEMLIMIT_NETWORKLOGENTRIES,
        SYSTEMCONFIGITEMLIMIT_COMMANDLOGENTRIES;

        public int getCode() {
            // The code is the ordinal of the SystemConfigItemLimit constant with the same name.
            // Renaming a constant here or reordering that enum changes the code, and a name with
            // no match throws IllegalArgumentException.
            return SystemConfigItemLimit.valueOf(name()).ordinal();
        }
    }
}

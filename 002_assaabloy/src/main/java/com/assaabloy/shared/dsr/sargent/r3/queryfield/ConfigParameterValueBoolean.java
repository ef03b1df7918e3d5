/*
 * A BOOL config value. Parsing reads only the first value byte and takes any nonzero byte as true;
 * writing gives 1 or 0. So a lock byte of 0x02 reads as true and is written back as 0x01.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * A BOOL item: one byte, 1 for true.
 */
public class ConfigParameterValueBoolean extends ConfigParameterValue {
    private final boolean value;

    public ConfigParameterValueBoolean(ConfigItem configItem, boolean value) {
        super(configItem);
        this.value = value;
    }

    public static ConfigParameterValue parseConfigParameter(byte[] typed) {
        // Needs at least one value byte; any bytes after the first are ignored.
        byte[] bytes = valueOf(typed, 1);
        return new ConfigParameterValueBoolean(itemOf(typed), bytes[0] != 0);
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public ConfigType getConfigType() {
        return ConfigType.BOOL;
    }

    @Override
    protected byte[] getValueBytes() {
        return new byte[] {ByteUtils.intToByte(value ? 1 : 0)};
    }

    @Override
    public String toString() {
        return getConfigItem() + "=" + value;
    }
}

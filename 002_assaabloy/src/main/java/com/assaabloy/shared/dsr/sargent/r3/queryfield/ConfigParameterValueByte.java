/*
 * A U8 config value. Parsing reads the first value byte unsigned, giving 0 to 255, so 0xFF becomes
 * 255 and not -1. Writing puts the number back into one byte.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * A U8 item: one byte.
 */
public class ConfigParameterValueByte extends ConfigParameterValue {
    private final int value;

    public ConfigParameterValueByte(ConfigItem configItem, int value) {
        super(configItem);
        this.value = value;
    }

    public static ConfigParameterValue parseConfigParameter(byte[] typed) {
        // Needs at least one value byte; any later bytes are ignored.
        byte[] bytes = valueOf(typed, 1);
        return new ConfigParameterValueByte(itemOf(typed), ByteUtils.unsignedByteToInt(bytes[0]));
    }

    public int getValue() {
        return value;
    }

    @Override
    public ConfigType getConfigType() {
        return ConfigType.U8;
    }

    @Override
    protected byte[] getValueBytes() {
        return new byte[] {ByteUtils.intToByte(value)};
    }

    @Override
    public String toString() {
        return getConfigItem() + "=" + value;
    }
}

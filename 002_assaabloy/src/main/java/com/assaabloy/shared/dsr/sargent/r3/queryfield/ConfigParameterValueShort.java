/*
 * A U16 config value of two bytes, high byte first. For example, bytes 01 00 read as 256. Writing
 * uses the same two-byte helper as IntegerFieldParser.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * A U16 item: two bytes.
 */
public class ConfigParameterValueShort extends ConfigParameterValue {
    private final int value;

    public ConfigParameterValueShort(ConfigItem configItem, int value) {
        super(configItem);
        this.value = value;
    }

    public static ConfigParameterValue parseConfigParameter(byte[] typed) {
        // Needs at least two value bytes; only the first two are read.
        byte[] bytes = valueOf(typed, 2);
        return new ConfigParameterValueShort(itemOf(typed), ByteUtils.unsignedShortToInt(bytes));
    }

    public int getValue() {
        return value;
    }

    @Override
    public ConfigType getConfigType() {
        return ConfigType.U16;
    }

    @Override
    protected byte[] getValueBytes() {
        return ByteUtils.intToByteArray(value);
    }

    @Override
    public String toString() {
        return getConfigItem() + "=" + value;
    }
}

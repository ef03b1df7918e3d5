/*
 * A U32 config value of four bytes, high byte first. It is held in a long so that large codes stay
 * positive: FF FF FF FF reads as 4294967295, not -1.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * A U32 item: four bytes.
 */
public class ConfigParameterValueInt extends ConfigParameterValue {
    private final long value;

    public ConfigParameterValueInt(ConfigItem configItem, long value) {
        super(configItem);
        this.value = value;
    }

    public static ConfigParameterValue parseConfigParameter(byte[] typed) {
        byte[] bytes = valueOf(typed, 4);
        // Needs at least four value bytes; only the first four are read.
        return new ConfigParameterValueInt(itemOf(typed), ByteUtils.unsignedToLong(bytes, 0, 4));
    }

    public long getValue() {
        return value;
    }

    @Override
    public ConfigType getConfigType() {
        return ConfigType.U32;
    }

    @Override
    protected byte[] getValueBytes() {
        return ByteUtils.longToByteArray(value, 4);
    }

    @Override
    public String toString() {
        return getConfigItem() + "=" + value;
    }
}

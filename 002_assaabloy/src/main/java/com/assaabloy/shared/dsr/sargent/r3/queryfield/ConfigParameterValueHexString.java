/*
 * A STRING value kept as hex text. Parsing turns every value byte into hex digits, and writing
 * turns the digits back into bytes, so the lock's raw bytes pass through unchanged. Zero value
 * bytes are accepted.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

/**
 * A STRING item whose value is given as hex digits and sent as the bytes they stand for.
 */
public class ConfigParameterValueHexString extends ConfigParameterValue {
    private final String value;

    public ConfigParameterValueHexString(ConfigItem configItem, String value) {
        super(configItem);
        this.value = value;
    }

    public static ConfigParameterValue parseConfigParameter(byte[] typed) {
        // A minimum size of 0 lets an entry with no value bytes through.
        return new ConfigParameterValueHexString(itemOf(typed), HexStringUtils.toHex(valueOf(typed, 0)));
    }

    public String getValue() {
        return value;
    }

    @Override
    public ConfigType getConfigType() {
        return ConfigType.STRING;
    }

    @Override
    protected byte[] getValueBytes() {
        return HexStringUtils.toByteArray(value);
    }
}

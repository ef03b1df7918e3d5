/*
 * A STRING config value decoded as US-ASCII from all its value bytes; zero bytes give an empty
 * string. Under Java's charset rules, a byte of 0x80 or above decodes to a replacement character,
 * and a non-ASCII character is written back as '?'.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;

import java.nio.charset.StandardCharsets;

/**
 * A STRING item: its ASCII text fills the rest of the value.
 */
public class ConfigParameterValueString extends ConfigParameterValue {
    private final String value;

    public ConfigParameterValueString(ConfigItem configItem, String value) {
        super(configItem);
        this.value = value;
    }

    public static ConfigParameterValue parseConfigParameter(byte[] typed) {
        return new ConfigParameterValueString(itemOf(typed), new String(valueOf(typed, 0), StandardCharsets.US_ASCII));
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
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public String toString() {
        return getConfigItem() + "=" + value;
    }
}

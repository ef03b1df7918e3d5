package com.assaabloy.shared.dsr.model.internal.config;

import lombok.Getter;
import lombok.Setter;

/**
 * A configuration item: the name of its R3 ConfigItem, its value type and its value as text.
 */
@Getter
@Setter
public class ConfigItem {
    private String name;
    private ConfigType valueType;
    private String value;

    public ConfigItem() {
    }

    public ConfigItem(String name, ConfigType valueType, String value) {
        this.name = name;
        this.valueType = valueType;
        this.value = value;
    }

    public ConfigValue getValue() {
        return new ConfigValue(valueType, value);
    }
}

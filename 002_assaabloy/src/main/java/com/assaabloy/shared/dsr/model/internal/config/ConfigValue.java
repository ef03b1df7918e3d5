package com.assaabloy.shared.dsr.model.internal.config;

import lombok.Getter;

/**
 * A configuration value read from its text form according to its type: BOOL is true for "1" or
 * "true" (any case), U8, U16 and U32 are decimal numbers, STRING is the text itself and EMPTY
 * carries nothing.
 */
@Getter
public class ConfigValue {
    private final ConfigType valueType;
    private Boolean boolValue;
    private Long intValue;
    private String stringValue;

    public ConfigValue(ConfigType valueType, String text) {
        this.valueType = valueType;
        switch (valueType) {
        case BOOL:
            boolValue = "1".equals(text) || Boolean.parseBoolean(text);
            break;
        case U8:
        case U16:
        case U32:
            intValue = Long.valueOf(text.trim());
            break;
        case STRING:
            stringValue = text;
            break;
        default:
            break;
        }
    }
}

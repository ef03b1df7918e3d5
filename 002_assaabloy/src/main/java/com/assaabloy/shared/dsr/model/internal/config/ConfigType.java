package com.assaabloy.shared.dsr.model.internal.config;

/**
 * Value types of configuration items. The ordinal is the type byte of a typed R3 config value.
 */
public enum ConfigType {
    EMPTY,
    BOOL,
    U8,
    U16,
    U32,
    STRING
}

/*
 * A config item carrying no value bytes. framed with its type it is 3 bytes (length, item, type);
 * without the type, as in a query, it is 2 bytes.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;

/**
 * An item without a value, as a GETCONFIG query names it.
 */
public class ConfigParameterValueEmpty extends ConfigParameterValue {

    public ConfigParameterValueEmpty(ConfigItem configItem) {
        super(configItem);
    }

    @Override
    public ConfigType getConfigType() {
        return ConfigType.EMPTY;
    }

    @Override
    protected byte[] getValueBytes() {
        return new byte[0];
    }

    @Override
    public String toString() {
        return getConfigItem().name();
    }
}

package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.util.Arrays;

/**
 * The value of one lock configuration item. Typed, as a lock reports it: length (the length byte
 * included), item code, ConfigType code, value. A SETCONFIG command carries it without the type
 * byte. Numbers are unsigned and high byte first.
 */
public abstract class ConfigParameterValue {
    private final ConfigItem configItem;

    protected ConfigParameterValue(ConfigItem configItem) {
        this.configItem = configItem;
    }

    public ConfigItem getConfigItem() {
        return configItem;
    }

    public abstract ConfigType getConfigType();

    protected abstract byte[] getValueBytes();

    public byte[] toByteArray() {
        return frame(ByteUtils.intToByte(configItem.ordinal()), ByteUtils.intToByte(getConfigType().ordinal()));
    }

    public byte[] toByteArrayWithoutType() {
        return frame(ByteUtils.intToByte(configItem.ordinal()));
    }

    private byte[] frame(byte... header) {
        byte[] value = getValueBytes();
        byte[] result = new byte[1 + header.length + value.length];
        result[0] = ByteUtils.intToByte(result.length);
        System.arraycopy(header, 0, result, 1, header.length);
        System.arraycopy(value, 0, result, 1 + header.length, value.length);
        return result;
    }

    /**
     * The item of a typed value.
     */
    static ConfigItem itemOf(byte[] typed) {
        ConfigItem item = typed.length < 3 ? null : ConfigItem.intToEnum(ByteUtils.unsignedByteToInt(typed[1]));
        if (item == null) {
            throw new UnparsableDataException("Unknown config item in " + HexStringUtils.toHex(typed, " "));
        }
        return item;
    }

    /**
     * The value bytes of a typed value, which must be at least the given size.
     */
    static byte[] valueOf(byte[] typed, int size) {
        if (typed.length < 3 + size) {
            throw new UnparsableDataException("Config value too short: " + HexStringUtils.toHex(typed, " "));
        }
        return Arrays.copyOfRange(typed, 3, typed.length);
    }

    @Override
    public String toString() {
        return configItem + "=" + HexStringUtils.toHex(getValueBytes());
    }
}

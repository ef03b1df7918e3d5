/*
 * Turns lock configuration values into bytes and back. loadFromByteArray walks a run of typed
 * entries, each starting with its own total length, cuts each one out and hands it to
 * parseConfigParameter, which picks the value class by the type byte. toByteArray writes each held
 * value's typed form back to back, in list order. parseGetConfigItemsQuery builds the other form:
 * a list of valueless items from a bare list of item codes. The list in value is what getValue
 * returns and toByteArray writes, so a constructor or a load must set it first.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.model.internal.config.ConfigType;
import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of typed config values, back to back, as a QUERYCONFIG response carries them. The
 * SCHEDULER_HOD string is read as hex, as it is written.
 */
public class ConfigItemFieldParser implements FieldParser<List<ConfigParameterValue>> {
    private List<ConfigParameterValue> value;

    public ConfigItemFieldParser() {
    }

    public ConfigItemFieldParser(List<ConfigParameterValue> value) {
        this.value = value;
    }

    /**
     * Reads the payload of a GETCONFIG command: one item code a byte.
     */
    public static ConfigItemFieldParser parseGetConfigItemsQuery(byte[] payload) {
        List<ConfigParameterValue> items = new ArrayList<>();
        // Each byte is read unsigned, so codes 128 to 255 are looked up as such and not as
        // negatives. A single unknown code fails the whole payload.
        for (byte code : payload) {
            ConfigItem item = ConfigItem.intToEnum(ByteUtils.unsignedByteToInt(code));
            if (item == null) {
                throw new UnparsableDataException("Unknown config item " + ByteUtils.unsignedByteToInt(code));
            }
            items.add(new ConfigParameterValueEmpty(item));
        }
        return new ConfigItemFieldParser(items);
    }

    @Override
    public List<ConfigParameterValue> getValue() {
        return value;
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        // Replaces any earlier list, so loading twice does not append.
        value = new ArrayList<>();
        int position = 0;
        while (position < data.length) {
            // The length counts the length byte itself. A length byte of 5, for example, covers
            // the length, item, type and two value bytes, and position moves on by 5.
            int length = ByteUtils.unsignedByteToInt(data[position]);
            // At least 3 bytes are needed to hold the item and type. This check also rejects a
            // zero length, which would never move position forward.
            if (length < 3 || position + length > data.length) {
                throw new UnparsableDataException("Invalid config value at " + position + ": "
                        + HexStringUtils.toHex(data, " "));
            }
            // The whole entry, length byte included, is passed on, so the value classes find the
            // item at index 1 and the type at index 2.
            value.add(parseConfigParameter(Arrays.copyOfRange(data, position, position + length)));
            position += length;
        }
    }

    @Override
    public byte[] toByteArray() {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (ConfigParameterValue parameter : value) {
            byte[] bytes = parameter.toByteArray();
            result.write(bytes, 0, bytes.length);
        }
        return result.toByteArray();
    }

    private static ConfigParameterValue parseConfigParameter(byte[] typed) {
        int type = ByteUtils.unsignedByteToInt(typed[2]);
        // Type codes are ConfigType ordinals; a code past the last ordinal is treated like EMPTY.
        switch (type < ConfigType.values().length ? ConfigType.values()[type] : ConfigType.EMPTY) {
        case BOOL:
            return ConfigParameterValueBoolean.parseConfigParameter(typed);
        case U8:
            return ConfigParameterValueByte.parseConfigParameter(typed);
        case U16:
            return ConfigParameterValueShort.parseConfigParameter(typed);
        case U32:
            return ConfigParameterValueInt.parseConfigParameter(typed);
        case STRING:
            // The scheduler item's string goes to the hex class, so its raw bytes survive a read
            // and a write unchanged.
            return ConfigParameterValue.itemOf(typed) == ConfigItem.CONFIGITEM_SCHEDULER_HOD
                    ? ConfigParameterValueHexString.parseConfigParameter(typed)
                    : ConfigParameterValueString.parseConfigParameter(typed);
        default:
            // EMPTY, and any type not listed above, keeps the item but drops any value bytes.
            return new ConfigParameterValueEmpty(ConfigParameterValue.itemOf(typed));
        }
    }
}

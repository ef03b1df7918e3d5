/*
 * Builds a CMD_SYSTEMCONFIG command that sets one limit of one system item, with the limit value
 * given as decimal text. The text is parsed each time the command is encoded.
 */
package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItemLimit;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * Sets one system limit: the SystemConfigItem code, one entry of three bytes, the limit code and
 * the value as two bytes, low byte first.
 */
public class CommandSetSystemConfig extends SimpleCommand {
    private final SystemConfigItem systemConfigItem;
    private final SystemConfigItemLimit systemConfigItemLimit;
    /**
     * The text is kept as given and is only parsed inside toByteArray.
     */
    private final String value;

    public CommandSetSystemConfig(SystemConfigItem systemConfigItem, SystemConfigItemLimit systemConfigItemLimit,
            String value) {
        this.systemConfigItem = systemConfigItem;
        this.systemConfigItemLimit = systemConfigItemLimit;
        this.value = value;
    }

    public SystemConfigItem getSystemConfigItem() {
        return systemConfigItem;
    }

    public SystemConfigItemLimit getSystemConfigItemLimit() {
        return systemConfigItemLimit;
    }

    /**
     * The limit as decimal text.
     */
    public String getValue() {
        return value;
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_SYSTEMCONFIG;
    }

    @Override
    public byte[] toByteArray() {
        // Text that is not a decimal integer makes Integer.parseInt throw NumberFormatException,
        // and this happens in toByteArray, getLength and toString alike.
        int limit = Integer.parseInt(value);
        // The payload is the item ordinal, an entry count of 1, an entry size of 3, the limit
        // ordinal, and then the value low byte first; "300" (0x012C) gives 08, code, item, 01, 03,
        // limit, 2C, 01.
        return toByteArray(ByteUtils.intToByte(systemConfigItem.ordinal()), (byte) 1, (byte) 3,
                ByteUtils.intToByte(systemConfigItemLimit.ordinal()), ByteUtils.intToByte(limit),
                ByteUtils.intToByte(limit >> 8));
    }
}

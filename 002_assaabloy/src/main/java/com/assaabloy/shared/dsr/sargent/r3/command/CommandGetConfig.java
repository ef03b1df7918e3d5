package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

import java.util.List;

/**
 * Asks for configuration values: one item code a byte. The lock answers with has-data
 * QUERYCONFIG holding the typed values (ConfigItemFieldParser).
 */
public class CommandGetConfig extends SimpleCommand {
    private final List<ConfigItem> configItems;

    public CommandGetConfig(List<ConfigItem> configItems) {
        this.configItems = configItems;
    }

    public List<ConfigItem> getConfigItems() {
        return configItems;
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_GETCONFIG;
    }

    @Override
    public byte[] toByteArray() {
        byte[] payload = new byte[configItems.size()];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = ByteUtils.intToByte(configItems.get(i).ordinal());
        }
        return toByteArray(payload);
    }
}

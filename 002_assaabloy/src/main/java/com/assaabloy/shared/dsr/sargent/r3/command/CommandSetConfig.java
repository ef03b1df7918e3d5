/*
 * Builds a CMD_SETCONFIG command for a single configuration value.
 */
package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValue;

/**
 * Sets one configuration item: the value without its type byte (length, item code, value).
 */
public class CommandSetConfig extends SimpleCommand {
    private final ConfigParameterValue configParameterValue;

    public CommandSetConfig(ConfigParameterValue configParameterValue) {
        this.configParameterValue = configParameterValue;
    }

    public ConfigParameterValue getConfigParameterValue() {
        return configParameterValue;
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_SETCONFIG;
    }

    @Override
    public byte[] toByteArray() {
        // The type byte is left out, so the inner length, the item code and the value follow the
        // outer length byte and the code.
        return toByteArray(configParameterValue.toByteArrayWithoutType());
    }
}

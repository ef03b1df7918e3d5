package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ProxReaderConfigParameterValue;

/**
 * One step of the prox reader configuration (the reader tunnel): the ProxreaderConfigItem code
 * and its value byte, if any. Read from the wire, the command keeps its bytes as received.
 */
public class CommandProxReaderConfig extends SimpleCommand {
    private final byte[] command;

    public CommandProxReaderConfig(ProxReaderConfigParameterValue parameterValue) {
        this.command = toByteArray(parameterValue.toByteArray());
    }

    /**
     * The whole command, length and code included.
     */
    public CommandProxReaderConfig(byte[] command) {
        this.command = command;
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_PROXREADERCONFIG;
    }

    @Override
    public byte[] toByteArray() {
        return command;
    }
}

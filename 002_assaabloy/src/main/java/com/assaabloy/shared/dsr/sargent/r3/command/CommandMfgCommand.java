/*
 * Wraps a ManufacturingCommand inside a CMD_MFGCOMMAND frame.
 */
package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommand;

/**
 * Carries one manufacturing command: its length, its CmdMfgCommand code and its payload.
 */
public class CommandMfgCommand extends SimpleCommand {
    private final ManufacturingCommand manufacturingCommand;

    public CommandMfgCommand(ManufacturingCommand manufacturingCommand) {
        this.manufacturingCommand = manufacturingCommand;
    }

    public ManufacturingCommand getManufacturingCommand() {
        return manufacturingCommand;
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_MFGCOMMAND;
    }

    @Override
    public byte[] toByteArray() {
        // The inner command already has its own length and code, so the outer length byte is the
        // inner length plus 2.
        return toByteArray(manufacturingCommand.toByteArray());
    }
}

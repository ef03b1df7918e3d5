package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;

/**
 * Asks the radio module of an older lock for its version: CMD_QUERYVERSION with the payload byte
 * 01. The answer is has-data QUERYVERSION.
 */
public class CommandLegacyQueryDpacVersion extends SimpleCommand {

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_QUERYVERSION;
    }

    @Override
    public byte[] toByteArray() {
        return toByteArray((byte) 1);
    }
}

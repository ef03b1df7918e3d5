/*
 * A CMD_KILLSESSION command with no payload: the two bytes 02 and the code.
 */
package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;

public class CommandKillSession extends SimpleCommand {

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_KILLSESSION;
    }
}

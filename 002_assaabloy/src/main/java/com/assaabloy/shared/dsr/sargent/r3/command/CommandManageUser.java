/*
 * Builds a CMD_MANAGEUSER command from a UserParamsFieldParser, either given directly or made from
 * a disposition, a position and a firmware version.
 */
package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.Disposition;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.UserParamsFieldParser;

/**
 * Adds, changes or deletes the user at a position: the payload of UserParamsFieldParser.
 */
public class CommandManageUser extends SimpleCommand {
    private final UserParamsFieldParser userParams;

    /**
     * The parser takes the firmware version first, so the arguments are reordered here.
     */
    public CommandManageUser(Disposition disposition, int position, String firmwareVersion) {
        this(new UserParamsFieldParser(firmwareVersion, disposition, position));
    }

    public CommandManageUser(UserParamsFieldParser userParams) {
        this.userParams = userParams;
    }

    /**
     * Returns the stored parser itself, so changes made through it show up in later encodings.
     */
    public UserParamsFieldParser getUserParams() {
        return userParams;
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_MANAGEUSER;
    }

    @Override
    public byte[] toByteArray() {
        // The parser's bytes follow the length byte and the code.
        return toByteArray(userParams.toByteArray());
    }
}

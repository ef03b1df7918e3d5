/*
 * Wraps an AddTimeZoneFieldParser in a CMD_DEFINETIMEZONE command.
 */
package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.AddTimeZoneFieldParser;

/**
 * Defines a time zone: the payload of AddTimeZoneFieldParser.
 */
public class CommandDefineTimeZone extends SimpleCommand {
    private final AddTimeZoneFieldParser timeZone;

    public CommandDefineTimeZone(AddTimeZoneFieldParser timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_DEFINETIMEZONE;
    }

    @Override
    public byte[] toByteArray() {
        // The parser's bytes follow the length byte and the code unchanged.
        return toByteArray(timeZone.toByteArray());
    }
}

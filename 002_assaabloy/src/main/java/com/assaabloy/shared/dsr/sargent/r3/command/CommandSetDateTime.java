/*
 * Builds a CMD_SETDATETIME command carrying the given date in DateTimeFieldParser form.
 */
package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.DateTimeFieldParser;

import java.util.Date;

/**
 * Sets the lock's clock: the six date bytes of DateTimeFieldParser.
 */
public class CommandSetDateTime extends SimpleCommand {
    private final Date date;

    public CommandSetDateTime(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_SETDATETIME;
    }

    @Override
    public byte[] toByteArray() {
        // With the six date bytes, the command is 8 bytes long; the date is encoded again on each
        // call.
        return toByteArray(new DateTimeFieldParser(date).toByteArray());
    }
}

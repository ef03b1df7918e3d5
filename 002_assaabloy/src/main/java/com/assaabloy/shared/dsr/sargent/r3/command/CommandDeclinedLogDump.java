package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;

import java.util.Date;

/**
 * Asks for the declined-access log between two times: start and end (5 bytes each, all zero for no time),
 * then 1 for V2 records or 0 for V1. The lock answers with one has-data response a record and
 * ends with record number 0xFFFF.
 */
public class CommandDeclinedLogDump extends SimpleCommand {
    private final Date startDate;
    private final Date endDate;
    private final boolean v2;

    public CommandDeclinedLogDump(Date startDate, Date endDate, boolean v2) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.v2 = v2;
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_DECLINEDLOGDUMP;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isV2() {
        return v2;
    }

    @Override
    public byte[] toByteArray() {
        return toByteArray(CommandAlarmLogDump.dumpPayload(startDate, endDate, new byte[0], v2));
    }
}

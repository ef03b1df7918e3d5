/*
 * Builds a CMD_EVENTLOGDUMP request from a time range, a user position and a record-version flag,
 * reusing the payload layout of CommandAlarmLogDump.dumpPayload.
 */
package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.IntegerFieldParser;

import java.util.Date;

/**
 * Asks for the event log between two times, as CommandAlarmLogDump, with the user position (2
 * bytes, 0 for all users) before the V2 byte.
 */
public class CommandEventLogDump extends SimpleCommand {
    private final Date startDate;
    private final Date endDate;
    /**
     * A user position of 0 asks for every user.
     */
    private final int user;
    private final boolean v2;

    public CommandEventLogDump(Date startDate, Date endDate, int user, boolean v2) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.user = user;
        this.v2 = v2;
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_EVENTLOGDUMP;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getUser() {
        return user;
    }

    public boolean isV2() {
        return v2;
    }

    @Override
    public byte[] toByteArray() {
        // The user bytes go in dumpPayload's extra slot, between the end time and the V2 byte;
        // with 5-byte times and a 2-byte user, the command is 2 + 5 + 5 + 2 + 1 = 15 bytes.
        return toByteArray(
                CommandAlarmLogDump.dumpPayload(startDate, endDate, new IntegerFieldParser(user).toByteArray(), v2));
    }
}

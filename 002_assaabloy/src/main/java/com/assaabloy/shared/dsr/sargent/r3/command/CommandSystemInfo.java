package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemInfo;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * Asks for one system information table; the lock answers with has-data of the matching
 * UPSTREAMCOMMAND_SYSTEMINFO kind.
 */
public class CommandSystemInfo extends SimpleCommand {
    private final SystemInfo systemInfo;

    public CommandSystemInfo(SystemInfo systemInfo) {
        this.systemInfo = systemInfo;
    }

    public SystemInfo getSystemInfo() {
        return systemInfo;
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_SYSTEMINFO;
    }

    @Override
    public byte[] toByteArray() {
        return toByteArray(ByteUtils.intToByte(systemInfo.ordinal()));
    }
}

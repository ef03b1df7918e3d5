package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;

import java.nio.charset.StandardCharsets;

/**
 * Tells the device server in front of a lock to drop the connection: the five ASCII bytes
 * "~~~ds", outside any R3 packet (see DisconnectPackage). It ends the session, as a kill
 * session does.
 */
public class CommandDisconnectSignal extends SimpleCommand {
    public static final byte[] DISCONNECT_SEQUENCE = "~~~ds".getBytes(StandardCharsets.US_ASCII);

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_KILLSESSION;
    }

    @Override
    public byte[] toByteArray() {
        return DISCONNECT_SEQUENCE.clone();
    }
}

package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;

/**
 * Asks for the lock's serial number. The internal form (one payload byte 01) asks for the serial
 * number of the lock's board instead of the one it reports to the server.
 */
public class CommandQuerySerialNumber extends SimpleCommand {
    private final boolean internalSerialNumber;

    public CommandQuerySerialNumber() {
        this(false);
    }

    public CommandQuerySerialNumber(boolean internalSerialNumber) {
        this.internalSerialNumber = internalSerialNumber;
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_QUERYSERIALNUMBER;
    }

    public boolean isInternalSerialNumber() {
        return internalSerialNumber;
    }

    @Override
    public byte[] toByteArray() {
        return internalSerialNumber ? toByteArray((byte) 1) : super.toByteArray();
    }
}

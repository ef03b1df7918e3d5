package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;

/**
 * One R3 command. On the wire a command is self-delimiting: byte 0 is the length of the whole
 * command (byte 0 included), byte 1 the code of getCommand(), then the payload.
 */
public interface Command {

    CmdCommand getCommand();

    /**
     * The number of the packet that carries the command; a reply in an extended response names
     * it again.
     */
    int getSequenceNumber();

    void setSequenceNumber(int sequenceNumber);

    byte[] toByteArray();

    int getLength();
}

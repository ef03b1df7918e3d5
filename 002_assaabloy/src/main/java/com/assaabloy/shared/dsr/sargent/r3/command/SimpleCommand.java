package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

/**
 * A command whose bytes are its length, its code and the payload of toByteArray(byte...). Without
 * a payload it is the two bytes 02 and the code.
 */
public abstract class SimpleCommand implements Command {
    private int sequenceNumber;

    @Override
    public abstract CmdCommand getCommand();

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public byte[] toByteArray() {
        return toByteArray(new byte[0]);
    }

    @Override
    public int getLength() {
        return toByteArray().length;
    }

    /**
     * Frames the payload: one length byte and the command code before it.
     */
    protected byte[] toByteArray(byte... payload) {
        byte[] result = new byte[payload.length + 2];
        result[0] = ByteUtils.intToByte(result.length);
        result[1] = ByteUtils.intToByte(getCommand().ordinal());
        System.arraycopy(payload, 0, result, 2, payload.length);
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getCommand() + ", sequence " + sequenceNumber + ": "
                + HexStringUtils.toHex(toByteArray(), " ") + "]";
    }
}

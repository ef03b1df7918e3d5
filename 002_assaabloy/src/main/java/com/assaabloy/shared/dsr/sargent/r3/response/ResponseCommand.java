package com.assaabloy.shared.dsr.sargent.r3.response;

import com.assaabloy.shared.dsr.sargent.r3.command.SimpleCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * A lock's response. A plain response (CMD_RESPONSE) has sequence number -1 and answers whatever
 * command waits; an extended response (CMD_EXTENDEDRESPONSE) names the packet number of the
 * command it answers: {@code len 01 pktNo type data} against {@code len 00 type data}.
 */
public abstract class ResponseCommand extends SimpleCommand {
    private final ResponseType responseType;
    private final CmdCommand commandResponse;

    protected ResponseCommand(ResponseType responseType, CmdCommand commandResponse, int sequenceNumber) {
        this.responseType = responseType;
        this.commandResponse = commandResponse;
        setSequenceNumber(sequenceNumber);
    }

    @Override
    public CmdCommand getCommand() {
        return getSequenceNumber() == -1 ? CmdCommand.CMD_RESPONSE : CmdCommand.CMD_EXTENDEDRESPONSE;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    /**
     * The command this response answers; null for has-data responses.
     */
    public CmdCommand getCommandResponse() {
        return commandResponse;
    }

    /**
     * The bytes after the response type.
     */
    protected byte[] getResponseData() {
        return new byte[] {ByteUtils.intToByte(commandResponse.ordinal())};
    }

    @Override
    public byte[] toByteArray() {
        byte[] data = getResponseData();
        int shift = getSequenceNumber() == -1 ? 0 : 1;
        byte[] payload = new byte[data.length + 1 + shift];
        payload[0] = ByteUtils.intToByte(getSequenceNumber());
        payload[shift] = ByteUtils.intToByte(responseType.ordinal());
        System.arraycopy(data, 0, payload, shift + 1, data.length);
        return toByteArray(payload);
    }
}

package com.assaabloy.shared.dsr.sargent.r3.response;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;

/**
 * A refusal: any response type other than OK, EARLYACK and HASDATA, naming the refused command.
 */
public class ResponseCommandTypeError extends ResponseCommand {

    public ResponseCommandTypeError(CmdCommand commandResponse, ResponseType responseType, int sequenceNumber) {
        super(responseType, commandResponse, sequenceNumber);
    }
}

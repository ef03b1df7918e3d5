/*
 * An early-acknowledgement response for the given command, encoded by ResponseCommand with type
 * RESPONSETYPE_EARLYACK and the given sequence number.
 */
package com.assaabloy.shared.dsr.sargent.r3.response;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;

public class ResponseCommandTypeEarlyAck extends ResponseCommand {

    public ResponseCommandTypeEarlyAck(CmdCommand commandResponse, int sequenceNumber) {
        super(ResponseType.RESPONSETYPE_EARLYACK, commandResponse, sequenceNumber);
    }
}

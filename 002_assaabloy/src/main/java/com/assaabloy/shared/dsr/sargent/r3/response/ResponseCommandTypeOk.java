/*
 * A success response for the given command, encoded by ResponseCommand with type RESPONSETYPE_OK
 * and the given sequence number.
 */
package com.assaabloy.shared.dsr.sargent.r3.response;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;

public class ResponseCommandTypeOk extends ResponseCommand {

    public ResponseCommandTypeOk(CmdCommand commandResponse, int sequenceNumber) {
        super(ResponseType.RESPONSETYPE_OK, commandResponse, sequenceNumber);
    }
}

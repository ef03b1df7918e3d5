/*
 * Collects credential controller values and encodes them back to back, in the order they were
 * added, after a CMD_CREDENTIALCTRLCONFIG header.
 */
package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.CredentialCtrlConfigParameterValue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Configures or queries the lock's credential controller: the values added, back to back.
 */
public class CommandCredentialCtrlConfig extends SimpleCommand {
    /**
     * The order of the calls to add becomes the order of the values on the wire.
     */
    private final List<CredentialCtrlConfigParameterValue> parameterValues = new ArrayList<>();

    public void addCredentialCtrlConfigParameterValue(CredentialCtrlConfigParameterValue parameterValue) {
        parameterValues.add(parameterValue);
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_CREDENTIALCTRLCONFIG;
    }

    @Override
    public byte[] toByteArray() {
        // With no values added, the payload is empty and the command is just two bytes: 02 and the
        // code.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (CredentialCtrlConfigParameterValue parameterValue : parameterValues) {
            payload.writeBytes(parameterValue.toByteArray());
        }
        // The length byte counts every value's bytes plus the two header bytes.
        return toByteArray(payload.toByteArray());
    }
}

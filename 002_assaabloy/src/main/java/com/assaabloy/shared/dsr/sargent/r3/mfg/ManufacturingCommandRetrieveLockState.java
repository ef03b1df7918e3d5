/*
 * Builds the payload-free CMDMFG_LOCKSTATE request. Its frame is two bytes, {2, 1}: the length
 * byte counts itself and the code byte.
 */
package com.assaabloy.shared.dsr.sargent.r3.mfg;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdMfgCommand;

/**
 * Asks for the state of the lock mechanism.
 */
public class ManufacturingCommandRetrieveLockState extends ManufacturingCommand {

    @Override
    public CmdMfgCommand getCmdMfgCommand() {
        return CmdMfgCommand.CMDMFG_LOCKSTATE;
    }

    @Override
    public byte[] toByteArray() {
        return toByteArray(new byte[0]);
    }

    @Override
    public int getLength() {
        return toByteArray().length;
    }
}

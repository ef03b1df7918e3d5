/*
 * Builds the manufacturing request that has no payload, only the CMDMFG_ADCS code. Its frame is
 * two bytes, {2, 0}: the length byte counts itself, and the code is 0.
 */
package com.assaabloy.shared.dsr.sargent.r3.mfg;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdMfgCommand;

/**
 * Asks for the raw voltages the lock measures.
 */
public class ManufacturingCommandGetRawADCData extends ManufacturingCommand {

    @Override
    public CmdMfgCommand getCmdMfgCommand() {
        return CmdMfgCommand.CMDMFG_ADCS;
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

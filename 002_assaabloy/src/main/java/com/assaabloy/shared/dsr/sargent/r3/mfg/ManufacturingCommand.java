package com.assaabloy.shared.dsr.sargent.r3.mfg;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdMfgCommand;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * A manufacturing command, carried by CMD_MFGCOMMAND: its length (the length byte included), its
 * CmdMfgCommand code, its payload.
 */
public abstract class ManufacturingCommand {

    public abstract CmdMfgCommand getCmdMfgCommand();

    public abstract byte[] toByteArray();

    public abstract int getLength();

    protected byte[] toByteArray(byte... payload) {
        byte[] result = new byte[payload.length + 2];
        result[0] = ByteUtils.intToByte(result.length);
        result[1] = ByteUtils.intToByte(getCmdMfgCommand().ordinal());
        System.arraycopy(payload, 0, result, 2, payload.length);
        return result;
    }
}

package com.assaabloy.shared.dsr.sargent.r3.mfg;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdMfgCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.NvramDumpSelect;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * Asks for an image of the lock's NVRAM: the NvramDumpSelect code. The lock answers with DUMPNVRAMRLE blocks and ends with block 0xFFFF.
 */
public class CommandDumpNVRAM extends ManufacturingCommand {
    private final NvramDumpSelect dumpSelect;

    public CommandDumpNVRAM(NvramDumpSelect dumpSelect) {
        this.dumpSelect = dumpSelect;
    }

    @Override
    public CmdMfgCommand getCmdMfgCommand() {
        return CmdMfgCommand.CMDMFG_DUMPNVRAM;
    }

    @Override
    public byte[] toByteArray() {
        return toByteArray(ByteUtils.intToByte(dumpSelect.ordinal()));
    }

    @Override
    public int getLength() {
        return toByteArray().length;
    }
}

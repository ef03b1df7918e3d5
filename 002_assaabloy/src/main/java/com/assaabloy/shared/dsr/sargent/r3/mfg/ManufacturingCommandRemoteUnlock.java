/*
 * Builds the manufacturing request whose one payload byte is the UnlockMode ordinal. The frame is
 * three bytes: length 3, code 3 (CMDMFG_REMOTEUNLOCK), then 0 to lock or 1 to unlock.
 */
package com.assaabloy.shared.dsr.sargent.r3.mfg;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdMfgCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.UnlockMode;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * Locks or unlocks the door from the server: the UnlockMode code.
 */
public class ManufacturingCommandRemoteUnlock extends ManufacturingCommand {
    private final UnlockMode unlockMode;

    public ManufacturingCommandRemoteUnlock(UnlockMode unlockMode) {
        this.unlockMode = unlockMode;
    }

    @Override
    public CmdMfgCommand getCmdMfgCommand() {
        return CmdMfgCommand.CMDMFG_REMOTEUNLOCK;
    }

    @Override
    public byte[] toByteArray() {
        return toByteArray(ByteUtils.intToByte(unlockMode.ordinal()));
    }

    @Override
    public int getLength() {
        // This builds the whole frame just to measure it, so the result is 3. A null mode makes
        // both this and toByteArray throw NullPointerException.
        return toByteArray().length;
    }
}

package com.assaabloy.shared.dsr.sargent.r3.mfg;

import com.assaabloy.shared.dsr.sargent.r3.generated.CmdMfgCommand;
import com.assaabloy.shared.dsr.sargent.util.HexStringUtils;

/**
 * Gives the lock a new AES key: the 16 key bytes. The lock answers under the new key.
 */
public class ManufacturingCommandSetCryptKey extends ManufacturingCommand {
    private final String sharedSecretKey;

    public ManufacturingCommandSetCryptKey(String sharedSecretKey) {
        this.sharedSecretKey = sharedSecretKey;
    }

    @Override
    public CmdMfgCommand getCmdMfgCommand() {
        return CmdMfgCommand.CMDMFG_SETCRYPTKEY;
    }

    @Override
    public byte[] toByteArray() {
        return toByteArray(HexStringUtils.toByteArray(sharedSecretKey));
    }

    @Override
    public int getLength() {
        return toByteArray().length;
    }
}

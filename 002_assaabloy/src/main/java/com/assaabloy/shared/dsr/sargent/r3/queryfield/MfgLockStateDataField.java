/*
 * Builds and reads the two-byte MFG lock-state answer: byte 0 is the CMDMFG_LOCKSTATE command code
 * and byte 1 is the unlock mode. The parser serves as its own value, so getValue returns this same
 * instance.
 */
package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import com.assaabloy.shared.dsr.sargent.exception.UnparsableDataException;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdMfgCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.UnlockMode;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * The lock's answer to CMDMFG_LOCKSTATE (has-data MFG): the CmdMfgCommand code, then the
 * UnlockMode code of the lock mechanism.
 */
public class MfgLockStateDataField implements FieldParser<MfgLockStateDataField> {
    /**
     * Null until loadFromByteArray or the one-argument constructor sets it; toByteArray reads its
     * ordinal, so it must be set before encoding.
     */
    private UnlockMode unlockMode;

    public MfgLockStateDataField() {
    }

    public MfgLockStateDataField(UnlockMode unlockMode) {
        this.unlockMode = unlockMode;
    }

    public UnlockMode getUnlockMode() {
        return unlockMode;
    }

    @Override
    public MfgLockStateDataField getValue() {
        return this;
    }

    @Override
    public void loadFromByteArray(byte[] data) {
        // Byte 0 is not compared with the command code. Only byte 1 is read, and any bytes after
        // the second are ignored.
        if (data.length < 2) {
            throw new UnparsableDataException("Lock state needs 2 bytes, got " + data.length);
        }
        unlockMode = UnlockMode.intToEnum(ByteUtils.unsignedByteToInt(data[1]));
    }

    @Override
    public byte[] toByteArray() {
        return new byte[] {ByteUtils.intToByte(CmdMfgCommand.CMDMFG_LOCKSTATE.ordinal()),
                ByteUtils.intToByte(unlockMode.ordinal())};
    }
}

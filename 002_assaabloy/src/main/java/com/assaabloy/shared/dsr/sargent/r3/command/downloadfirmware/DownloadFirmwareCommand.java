package com.assaabloy.shared.dsr.sargent.r3.command.downloadfirmware;

import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

/**
 * One firmware download step: its code, the block number (2 bytes), then the block's data.
 */
public abstract class DownloadFirmwareCommand {
    private final int blockNumber;

    protected DownloadFirmwareCommand(int blockNumber) {
        this.blockNumber = blockNumber;
    }

    protected abstract CmdDownloadFirmware getCommand();

    /**
     * The data of the block; none unless a subclass carries some.
     */
    protected byte[] getData() {
        return new byte[0];
    }

    public byte[] toByteArray() {
        byte[] data = getData();
        byte[] result = new byte[data.length + 3];
        result[0] = ByteUtils.intToByte(getCommand().ordinal());
        System.arraycopy(ByteUtils.intToByteArray(blockNumber), 0, result, 1, 2);
        System.arraycopy(data, 0, result, 3, data.length);
        return result;
    }
}

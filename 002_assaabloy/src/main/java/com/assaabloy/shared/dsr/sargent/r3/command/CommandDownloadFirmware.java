package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.command.downloadfirmware.DownloadFirmwareCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;

/**
 * Carries one firmware download step. When sendPktb2b is set the encoder writes its packet one
 * byte at a time.
 */
public class CommandDownloadFirmware extends SimpleCommand {
    private final DownloadFirmwareCommand downloadFirmwareCommand;
    private final boolean sendPktb2b;

    public CommandDownloadFirmware(DownloadFirmwareCommand downloadFirmwareCommand, boolean sendPktb2b) {
        this.downloadFirmwareCommand = downloadFirmwareCommand;
        this.sendPktb2b = sendPktb2b;
    }

    public boolean isSendPktb2b() {
        return sendPktb2b;
    }

    @Override
    public CmdCommand getCommand() {
        return CmdCommand.CMD_DOWNLOADFIRMWARE;
    }

    @Override
    public byte[] toByteArray() {
        return toByteArray(downloadFirmwareCommand.toByteArray());
    }
}

package com.assaabloy.shared.dsr.sargent.r3.command.downloadfirmware;

/**
 * Firmware download steps. The ordinal is the step's code on the wire.
 */
public enum CmdDownloadFirmware {
    DOWNLOADFIRMWARE_DATA
}

package com.assaabloy.shared.dsr.model.internal.command;

import lombok.Getter;
import lombok.Setter;

/**
 * Lock commands given as XML: one element a command kind (for example SETCONFIG or
 * SYSTEMCONFIG) under the document element, holding one element for each command.
 */
@Getter
@Setter
public class DeviceSpecificCommand {
    private String commandXml;

    public DeviceSpecificCommand() {
    }

    public DeviceSpecificCommand(String commandXml) {
        this.commandXml = commandXml;
    }
}

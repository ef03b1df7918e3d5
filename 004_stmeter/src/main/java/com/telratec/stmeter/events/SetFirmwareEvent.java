package com.telratec.stmeter.events;

/**
 * Posted after the identification: the connected model and its firmware version.
 */
public class SetFirmwareEvent {

	private final String device;
	private final String version;

	public SetFirmwareEvent(String device, String version) {
		this.device = device;
		this.version = version;
	}

	public String getDevice() {
		return device;
	}

	public String getVersion() {
		return version;
	}
}

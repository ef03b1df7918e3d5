package com.telratec.stmeter.events;

/**
 * Posted when a device was chosen in the main window.
 */
public class SetDeviceNameEvent {

	private final String deviceName;

	public SetDeviceNameEvent(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}
}

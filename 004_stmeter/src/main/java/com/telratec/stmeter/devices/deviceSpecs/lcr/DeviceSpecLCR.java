package com.telratec.stmeter.devices.deviceSpecs.lcr;

/**
 * What the application needs to know of an LCR meter model.
 */
public class DeviceSpecLCR {

	private final double maxFrq;

	/**
	 * @param maxFrq highest measuring frequency in Hz.
	 */
	public DeviceSpecLCR(double maxFrq) {
		this.maxFrq = maxFrq;
	}

	public double getMaxFrq() {
		return maxFrq;
	}
}

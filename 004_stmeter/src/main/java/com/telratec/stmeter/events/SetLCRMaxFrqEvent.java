package com.telratec.stmeter.events;

/**
 * Sets the highest measuring frequency (Hz) of the chosen LCR meter.
 */
public class SetLCRMaxFrqEvent {

	private final double maxFrq;

	public SetLCRMaxFrqEvent(double maxFrq) {
		this.maxFrq = maxFrq;
	}

	public double getMaxFrq() {
		return maxFrq;
	}
}

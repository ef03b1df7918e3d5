package com.assaabloy.shared.dsr.exception;

/**
 * A lock's radio firmware could not be read or upgraded.
 */
public class RadioFirmwareException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RadioFirmwareException(String message) {
		super(message);
	}
}

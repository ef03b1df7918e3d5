package com.assaabloy.shared.dsr.exception;

/**
 * A lock's radio could not be configured.
 */
public class RadioConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RadioConfigurationException(String message) {
		super(message);
	}
}

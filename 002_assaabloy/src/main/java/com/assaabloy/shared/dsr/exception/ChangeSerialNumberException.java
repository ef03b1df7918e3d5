package com.assaabloy.shared.dsr.exception;

/**
 * A lock's serial number could not be changed.
 */
public class ChangeSerialNumberException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ChangeSerialNumberException(String message) {
		super(message);
	}
}

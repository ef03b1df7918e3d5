package com.assaabloy.shared.dsr.exception;

/**
 * A lock's key could not be changed.
 */
public class KeyChangeFailureException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KeyChangeFailureException(String message) {
		super(message);
	}

	public KeyChangeFailureException(String message, Throwable cause) {
		super(message, cause);
	}
}

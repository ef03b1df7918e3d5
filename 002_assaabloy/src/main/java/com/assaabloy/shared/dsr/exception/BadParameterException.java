package com.assaabloy.shared.dsr.exception;

/**
 * A parameter cannot be sent to a lock, such as a command too long for its buffer.
 */
public class BadParameterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BadParameterException(String message) {
		super(message);
	}
}

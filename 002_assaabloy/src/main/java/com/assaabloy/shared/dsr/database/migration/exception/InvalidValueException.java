package com.assaabloy.shared.dsr.database.migration.exception;

/**
 * A command-line value is missing or malformed.
 */
public class InvalidValueException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidValueException(String message) {
		super(message);
	}
}

package com.assaabloy.shared.dsr.exception;

/**
 * A lock holds other counts of users, time zones or calendars than the module stored for it.
 */
public class IntegrityCheckFailureException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IntegrityCheckFailureException(String message) {
		super(message);
	}
}

package com.assaabloy.shared.dsr.exception;

/**
 * A lock's system limits differ from the ones configured for its door.
 */
public class DoorMaxLimitMisMatchException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DoorMaxLimitMisMatchException(String message) {
		super(message);
	}
}

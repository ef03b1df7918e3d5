package com.assaabloy.shared.dsr.exception;

/**
 * No session of the door module is open for the lock asked for.
 */
public class AccessPointUnavailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AccessPointUnavailableException(String message) {
		super(message);
	}
}

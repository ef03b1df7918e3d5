package com.assaabloy.shared.dsr.exception;

/**
 * The door is busy with another job and cannot take this one now.
 */
public class AccessPointIsBusyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AccessPointIsBusyException(String message) {
		super(message);
	}
}

package com.assaabloy.shared.dsr.exception;

/**
 * Talking to a lock failed.
 */
public class DoorCommunicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DoorCommunicationException(String message) {
		super(message);
	}
}

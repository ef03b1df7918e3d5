/*
 * A kind of DoorCommunicationException that carries only the caller's message.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * The door is not online.
 */
public class DoorUnavailableCommunicationException extends DoorCommunicationException {

	private static final long serialVersionUID = 1L;

	public DoorUnavailableCommunicationException(String message) {
		super(message);
	}
}

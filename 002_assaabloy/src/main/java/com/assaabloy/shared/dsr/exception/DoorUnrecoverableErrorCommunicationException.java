/*
 * Builds the message "Door <id>: <reason>" and hands it, with an error reason, to the
 * unrecoverable parent, whose getErrorReason returns that reason.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * A lock answered a command with an error.
 */
public class DoorUnrecoverableErrorCommunicationException extends UnrecoverableDoorCommunicationException {

	private static final long serialVersionUID = 1L;

	public DoorUnrecoverableErrorCommunicationException(String accessPointId, String reason) {
		// Without an explicit reason, the error reason defaults to ERROR.
		this(accessPointId, reason, DoorCommunicationErrorReason.ERROR);
	}

	public DoorUnrecoverableErrorCommunicationException(String accessPointId, String reason, DoorCommunicationErrorReason errorReason) {
		super("Door " + accessPointId + ": " + reason, errorReason);
	}
}

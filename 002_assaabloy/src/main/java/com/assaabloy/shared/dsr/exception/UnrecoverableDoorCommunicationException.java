package com.assaabloy.shared.dsr.exception;

/**
 * A lock refused a job; sending it again will not help.
 */
public class UnrecoverableDoorCommunicationException extends DoorCommunicationException {

	private static final long serialVersionUID = 1L;

	private final DoorCommunicationErrorReason errorReason;

	public UnrecoverableDoorCommunicationException(String message, DoorCommunicationErrorReason errorReason) {
		super(message);
		this.errorReason = errorReason;
	}

	public DoorCommunicationErrorReason getErrorReason() {
		return errorReason;
	}
}

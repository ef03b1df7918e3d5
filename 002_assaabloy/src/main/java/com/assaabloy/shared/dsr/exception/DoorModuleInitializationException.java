package com.assaabloy.shared.dsr.exception;

/**
 * A door module could not be initialised.
 */
public class DoorModuleInitializationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DoorModuleInitializationException(String message) {
		super(message);
	}
}

package com.assaabloy.shared.dsr.exception;

/**
 * An R3 command to the reader behind a lock failed.
 */
public class R3CommandsException extends Exception {

	private static final long serialVersionUID = 1L;

	public R3CommandsException(String message) {
		super(message);
	}
}

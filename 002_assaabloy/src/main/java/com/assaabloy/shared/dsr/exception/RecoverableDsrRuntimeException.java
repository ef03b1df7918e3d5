package com.assaabloy.shared.dsr.exception;

/**
 * A job failed in a way a later attempt may get past.
 */
public class RecoverableDsrRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RecoverableDsrRuntimeException(String message) {
		super(message);
	}
}

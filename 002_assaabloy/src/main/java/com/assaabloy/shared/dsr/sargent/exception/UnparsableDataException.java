package com.assaabloy.shared.dsr.sargent.exception;

/**
 * Bytes received from a lock that do not form the expected command or field.
 */
public class UnparsableDataException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnparsableDataException(String message) {
        super(message);
    }
}

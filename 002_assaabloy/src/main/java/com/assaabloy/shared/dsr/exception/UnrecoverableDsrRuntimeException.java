/*
 * Marks a failure that retrying cannot mend, built from a message or by wrapping a cause.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * A failure that retrying cannot mend.
 */
public class UnrecoverableDsrRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnrecoverableDsrRuntimeException(String message) {
        super(message);
    }

    public UnrecoverableDsrRuntimeException(Throwable cause) {
        // The cause's toString becomes the message.
        super(cause);
    }
}

/*
 * Wraps a lock's error response in a checked exception whose message names the refused command and
 * the response type. The error field is transient, so it is left out when the exception is
 * serialized.
 */
package com.assaabloy.shared.dsr.sargent.r3.response;

/**
 * A lock refused the command a caller waits for.
 */
public class ErrorResponseException extends Exception {
    private static final long serialVersionUID = 1L;
    private final transient ResponseCommandTypeError error;

    public ErrorResponseException(ResponseCommandTypeError error) {
        super(error.getCommandResponse() + " failed because of " + error.getResponseType());
        this.error = error;
    }

    public ResponseCommandTypeError getError() {
        return error;
    }
}

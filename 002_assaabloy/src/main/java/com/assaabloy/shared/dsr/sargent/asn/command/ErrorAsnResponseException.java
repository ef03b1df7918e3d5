package com.assaabloy.shared.dsr.sargent.asn.command;

/**
 * The reader answered a frame with an error.
 */
public class ErrorAsnResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ErrorAsnResponseException(String message) {
        super(message);
    }
}

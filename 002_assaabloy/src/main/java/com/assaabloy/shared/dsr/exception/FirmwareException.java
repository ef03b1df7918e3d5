package com.assaabloy.shared.dsr.exception;

/**
 * A lock firmware version that cannot be read or does not fit.
 */
public class FirmwareException extends Exception {
    private static final long serialVersionUID = 1L;

    public FirmwareException(String message) {
        super(message);
    }
}

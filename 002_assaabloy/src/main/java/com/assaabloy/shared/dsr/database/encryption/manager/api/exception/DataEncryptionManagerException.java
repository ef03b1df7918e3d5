/*
 * Unchecked exception for data encryption manager failures, carrying a message and optionally a
 * cause, so callers need not declare it.
 */
package com.assaabloy.shared.dsr.database.encryption.manager.api.exception;

public class DataEncryptionManagerException extends RuntimeException {

    private static final long serialVersionUID = -3718456409236670248L;

    public DataEncryptionManagerException(final String message) {
        super(message);
    }

    public DataEncryptionManagerException(final String message, final Throwable throwable) {
        super(message, throwable);
    }

}

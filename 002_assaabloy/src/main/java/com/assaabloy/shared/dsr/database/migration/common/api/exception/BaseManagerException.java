package com.assaabloy.shared.dsr.database.migration.common.api.exception;

/**
 * The Class <BaseManagerException>.
 */
public class BaseManagerException extends RuntimeException {

    private static final long serialVersionUID = 2629137822559746910L;

    /**
     * Instantiates a new base manager exception.
     *
     * @param message the message
     */
    public BaseManagerException(String message) {
        // Unchecked, so nothing forces callers to catch it. The migration manager catches it and
        // rewraps it with module or table context.
        super(message);
    }

    /**
     * Instantiates a new base manager exception.
     *
     * @param message the message
     * @param t the throwable
     */
    public BaseManagerException(String message, Throwable t) {
        super(message, t);
    }

}

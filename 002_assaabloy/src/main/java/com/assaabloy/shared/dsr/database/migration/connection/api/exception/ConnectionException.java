package com.assaabloy.shared.dsr.database.migration.connection.api.exception;

/**
 * The Class <ConnectionException>.
 */
public class ConnectionException extends Exception {

	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = 1760169829274750858L;

	/**
	 * Instantiates a new connection exception.
	 *
	 * @param msg
	 *            the msg
	 */
	public ConnectionException(String msg) {
		// Checked, unlike BaseManagerException, so every caller of
		// ConnectionProvider.getConnection must handle or declare it.
		super(msg);
	}

	/**
	 * Instantiates a new connection exception with a cause.
	 *
	 * @param message
	 *            the message
	 * @param t
	 *            the cause
	 */
	public ConnectionException(String message, Throwable t) {
		super(message, t);
	}
}

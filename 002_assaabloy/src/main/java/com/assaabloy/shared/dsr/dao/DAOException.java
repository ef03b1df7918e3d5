package com.assaabloy.shared.dsr.dao;

/**
 * Unchecked, so DAO methods may throw it without declaring it.
 */
public class DAOException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DAOException(String message) {
		super(message);
	}

	public DAOException(String message, Throwable cause) {
		super(message, cause);
	}
}

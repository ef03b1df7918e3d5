package com.assaabloy.shared.dsr.dao;

/**
 * The database could not grant a lock the query needed; the caller may retry.
 */
public class LockUnavailableDAOException extends DAOException {

	private static final long serialVersionUID = 1L;

	public LockUnavailableDAOException(String message, Throwable cause) {
		super(message, cause);
	}
}

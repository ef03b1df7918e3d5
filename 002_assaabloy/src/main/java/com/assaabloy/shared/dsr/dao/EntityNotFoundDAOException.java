package com.assaabloy.shared.dsr.dao;

/**
 * No stored entity matches the request.
 */
public class EntityNotFoundDAOException extends DAOException {

	private static final long serialVersionUID = 1L;

	public EntityNotFoundDAOException(String message) {
		super(message);
	}
}

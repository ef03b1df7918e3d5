/*
 * Signals a missing stored entity, with the caller's own message or one built from the id and
 * entity class.
 */
package com.assaabloy.shared.dsr.dao;

/**
 * No entity is stored under the given id.
 */
public class IdNotFoundDAOException extends EntityNotFoundDAOException {

	private static final long serialVersionUID = 1L;

	public IdNotFoundDAOException(String message) {
		super(message);
	}

	public IdNotFoundDAOException(String id, Class<?> entityType) {
		// getName gives the fully qualified class name, and a null entityType throws
		// NullPointerException here.
		super("Object of type " + entityType.getName() + " with id " + id + " does not exist in database.");
	}
}

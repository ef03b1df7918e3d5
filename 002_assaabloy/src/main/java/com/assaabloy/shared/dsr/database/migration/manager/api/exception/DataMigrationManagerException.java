/*
 * Unchecked failure type for migration managers; the two-argument constructor keeps the underlying
 * cause.
 */
package com.assaabloy.shared.dsr.database.migration.manager.api.exception;

public class DataMigrationManagerException extends RuntimeException {

	private static final long serialVersionUID = 1833689617469002797L;

	public DataMigrationManagerException(String message) {
		super(message);
	}

	public DataMigrationManagerException(String message, Throwable t) {
		super(message, t);
	}
}

/*
 * Reports a problem with one entity in a message such as "USER 42: <message>", formed from its
 * type and id.
 */
package com.assaabloy.shared.dsr.exception;

import com.assaabloy.shared.dsr.model.external.EntityType;

/**
 * An entity cannot be handled as asked.
 */
public class EntityException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EntityException(EntityType entityType, String id, String message) {
		super(entityType + " " + id + ": " + message);
	}
}

package com.assaabloy.shared.dsr.exception;

import com.assaabloy.shared.dsr.model.external.EntityType;

/**
 * An entity with this id is already there.
 */
public class DuplicateIdentityException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DuplicateIdentityException(String id, EntityType entityType) {
		super(entityType + " " + id + " already exists");
	}
}

package com.assaabloy.shared.dsr.model.internal;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of the entities keyed by a String id (column id, prefixed by the naming strategy).
 */
@MappedSuperclass
@Getter
@Setter
public abstract class PersistenceBase implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "id")
	private String id;
}

/*
 * Maps a row of the doortype table to an entity whose only persistent state is its String key,
 * read from the doortypeid column.
 */
package com.assaabloy.shared.dsr.model.internal;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A kind of door, such as the battery-powered lock '10DB8041-403D-45AA-BD6E-ADD3CC9DE58A'.
 */
@Entity
@Table(name = "doortype")
@Getter
@Setter
public class DoorType implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key is not generated, so the caller must set it before the entity is persisted.
	 */
	@Id
	@Column(name = "doortypeid")
	private String doorTypeId;
}

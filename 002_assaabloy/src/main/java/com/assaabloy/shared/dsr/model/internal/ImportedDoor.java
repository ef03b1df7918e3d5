package com.assaabloy.shared.dsr.model.internal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The part of a door that a bulk import sets: a second, narrower mapping of the access point
 * table, so an update leaves the other columns alone.
 */
@Entity
@Table(name = "accesspoint")
@Getter
@Setter
public class ImportedDoor extends PersistenceBase {

	private static final long serialVersionUID = 1L;

	@Column(name = "serialnumber")
	private String serialNumber;

	@Column(name = "ipaddress")
	private String ipAddress;

	@Column(name = "confirmed")
	private boolean confirmed;
}

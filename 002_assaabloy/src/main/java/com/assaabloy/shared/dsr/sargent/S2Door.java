package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A lock known to the module: the core's door id and the serial number the lock gave. Unsolicited
 * events name the lock by serial number only, so this is how they find their door.
 */
@Entity
@Table(name = "s2door")
public class S2Door extends PersistenceBase {

	private static final long serialVersionUID = 1L;

	@Column(name = "middlewaredoorid")
	private String middlewareDoorId;

	@Column(name = "serialnumber")
	private String serialnumber;

	protected S2Door() {
	}

	public S2Door(String middlewareDoorId, String serialnumber) {
		setId(UUID.randomUUID().toString());
		this.middlewareDoorId = middlewareDoorId;
		this.serialnumber = serialnumber;
	}

	public String getMiddlewareDoorId() {
		return middlewareDoorId;
	}

	public String getSerialnumber() {
		return serialnumber;
	}

	public void setSerialnumber(String serialnumber) {
		this.serialnumber = serialnumber;
	}

	@Override
	public String toString() {
		return "S2Door[" + middlewareDoorId + ", " + serialnumber + "]";
	}
}

package com.assaabloy.shared.dsr.model.internal;

import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * A door (access point) with its lock.
 */
@Entity
@Table(name = "accesspoint")
@Getter
@Setter
public class Door extends PersistenceBase {

	private static final long serialVersionUID = 1L;

	@Column(name = "serialnumber")
	private String serialNumber;

	@Column(name = "ipaddress")
	private String ipAddress;

	@Column(name = "confirmed")
	private boolean confirmed;

	@Column(name = "connected")
	private boolean connected;

	@Enumerated(EnumType.STRING)
	@Column(name = "synchstatus")
	private SynchronizationStatus synchStatus;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "timeoflasthousekeeping")
	private Calendar timeOfLastHouseKeeping;

	@ManyToOne
	@JoinColumn(name = "doortypeid")
	private DoorType doorType;

	/** The system limits set for the door (not mapped yet). */
	@Transient
	private Set<AccessPointSystemConfig> doorSystemConfig = new HashSet<>();
}

package com.assaabloy.shared.dsr.model.internal;

import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.model.internal.config.ConfigConstants;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.MapKeyEnumerated;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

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

	/** What the door module last read or heard of the door: firmware, states, voltages ... */
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@CollectionTable(name = "accesspoint_doorattributes", joinColumns = @JoinColumn(name = "id"))
	@MapKeyColumn(name = "attribute")
	@MapKeyEnumerated(EnumType.STRING)
	@Column(name = "value", length = 1024)
	private Map<AccessPointAttribute, String> attributes = new HashMap<>();

	/** The state of a firmware upgrade under way (not mapped yet). */
	@Transient
	private FirmwareUpgradeStatus firmwareUpgradeStatus;

	public String getAttribute(AccessPointAttribute attribute) {
		return attributes.get(attribute);
	}

	/**
	 * The firmware version the door's lock last reported.
	 */
	public String getDoorFirmware() {
		return getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
	}

	/**
	 * The users limit among the door's system limits, or null when none is set.
	 */
	public String getUserLimit() {
		for (AccessPointSystemConfig limit : doorSystemConfig) {
			if (limit.getSystemConfig().getConfigCode() == ConfigConstants.SystemInfoItems.SYSTEMCONFIGITEMLIMIT_USERS.getCode()) {
				return limit.getSystemConfigValue() != null ? limit.getSystemConfigValue() : limit.getSysConfigMaxValue();
			}
		}
		return null;
	}
}

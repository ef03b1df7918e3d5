package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.sargent.SargentPersistenceBase;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A mode a door switches to under a schedule: the lock keeps the door unlocked (time zones in
 * passage mode) while the schedule's time zones run (table accesspointmode).
 */
@Entity
@Table(name = "accesspointmode")
@Getter
@Setter
public class AccessPointMode extends SargentPersistenceBase {

	private static final long serialVersionUID = 1L;

	private String accessPointModeId;
	private String doorId;
	private String scheduleId;
}

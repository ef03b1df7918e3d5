package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.sargent.SargentPersistenceBase;

import lombok.Getter;
import lombok.Setter;

/**
 * A mode a door switches to under a schedule.
 */
@Getter
@Setter
public class AccessPointMode extends SargentPersistenceBase {

	private static final long serialVersionUID = 1L;

	private String accessPointModeId;
	private String doorId;
	private String scheduleId;
}

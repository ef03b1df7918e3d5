package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.sargent.SargentPersistenceBase;
import com.assaabloy.shared.dsr.sargent.r3.generated.TimeZoneMode;

import lombok.Getter;
import lombok.Setter;

/**
 * One time zone of a schedule as a lock holds it, at its position in the lock.
 */
@Getter
@Setter
public class TimeZone extends SargentPersistenceBase {

	private static final long serialVersionUID = 1L;

	private String id;
	private String doorId;
	private String scheduleId;
	private Integer position;
	private TimeZoneMode timeZoneMode;
}

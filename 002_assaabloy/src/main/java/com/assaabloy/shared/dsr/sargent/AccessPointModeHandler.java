package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.sargent.model.AccessPointMode;
import com.assaabloy.shared.dsr.sargent.model.TimeZone;
import com.assaabloy.shared.dsr.sargent.r3.generated.TimeZoneMode;
import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The access-point modes of one door, as the commands that set schedules need them: while a mode's
 * schedule runs the lock keeps the door in passage, through copies of the schedule's time zones in
 * passage mode. Several modes on one schedule share those copies.
 */
public class AccessPointModeHandler {

	private final SargentDataModelRepository sargentDataModelRepository;
	private final String middlewareDoorId;

	public AccessPointModeHandler(SargentDataModelRepository sargentDataModelRepository, String middlewareDoorId) {
		this.sargentDataModelRepository = sargentDataModelRepository;
		this.middlewareDoorId = middlewareDoorId;
	}

	public AccessPointMode toAccessPointMode(AccessPointModeDto accessPointModeDto) {
		AccessPointMode accessPointMode = new AccessPointMode();
		accessPointMode.setAccessPointModeId(accessPointModeDto.getId());
		accessPointMode.setDoorId(middlewareDoorId);
		accessPointMode.setScheduleId(accessPointModeDto.getScheduleId());
		return accessPointMode;
	}

	/**
	 * Whether any access-point mode of the door runs on the schedule.
	 */
	public boolean isScheduleInPassageMode(String scheduleId) {
		return !sargentDataModelRepository.getAccessPointModesByDoorAndScheduleId(middlewareDoorId, scheduleId).isEmpty();
	}

	/**
	 * Copies in passage mode of the schedule's access time zones, not stored yet.
	 */
	public List<TimeZone> getPassageCopies(String scheduleId) {
		List<TimeZone> copies = new ArrayList<TimeZone>();
		for (TimeZone timeZone : getTimeZones(scheduleId, TimeZoneMode.TIMEZONEMODE_ACCESS)) {
			copies.add(timeZone.copyIn(TimeZoneMode.TIMEZONEMODE_PASSAGE));
		}
		return copies;
	}

	public List<TimeZone> getPassageTimeZones(String scheduleId) {
		return getTimeZones(scheduleId, TimeZoneMode.TIMEZONEMODE_PASSAGE);
	}

	private List<TimeZone> getTimeZones(String scheduleId, TimeZoneMode mode) {
		List<TimeZone> timeZones = new ArrayList<TimeZone>();
		for (TimeZone timeZone : sargentDataModelRepository.getTimeZonesForScheduleAndDoor(scheduleId, middlewareDoorId)) {
			if (timeZone.getTimeZoneMode() == mode) {
				timeZones.add(timeZone);
			}
		}
		return timeZones;
	}
}

package com.assaabloy.shared.dsr.sargent.r3;

import com.assaabloy.shared.dsr.sargent.model.TimeZone;
import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the lock position of a time zone, reusing a position where the lock already holds (or has
 * just been handed) a time zone running at the same times in the same mode: a lock holds few time
 * zones, and schedules often share their hours. A position handed out for a new time zone stays
 * reserved until the time zone is stored or the caller forgets the pending positions.
 */
public class TimeZoneOptimizer {

	private final SargentDataModelRepository sargentDataModelRepository;
	private final Map<Integer, TimeZone> pendingPositions = new HashMap<>();

	public TimeZoneOptimizer(SargentDataModelRepository sargentDataModelRepository) {
		this.sargentDataModelRepository = sargentDataModelRepository;
	}

	public synchronized Integer getTimezonePosition(TimeZone timeZone) {
		List<TimeZone> held = sargentDataModelRepository.getTimeZonesForDoor(timeZone.getDoorId());
		for (TimeZone other : held) {
			if (other.getPosition() != null && !other.getId().equals(timeZone.getId()) && other.isSameAs(timeZone)) {
				return other.getPosition();
			}
			TimeZone pendingAtPosition = pendingPositions.get(other.getPosition());
			if (pendingAtPosition != null && pendingAtPosition.getDoorId().equals(timeZone.getDoorId())) {
				pendingPositions.remove(other.getPosition());
			}
		}
		for (Map.Entry<Integer, TimeZone> pending : pendingPositions.entrySet()) {
			if (pending.getValue().getDoorId().equals(timeZone.getDoorId()) && pending.getValue().isSameAs(timeZone)) {
				return pending.getKey();
			}
		}
		Integer position = sargentDataModelRepository.getNextAvailableTimeZonePosition(timeZone.getDoorId(),
		        new ArrayList<Integer>(pendingPositions.keySet()));
		pendingPositions.put(position, timeZone);
		return position;
	}

	/**
	 * The positions handed out and not stored (a download that failed) are free again.
	 */
	public synchronized void forgetPendingPositions() {
		pendingPositions.clear();
	}
}

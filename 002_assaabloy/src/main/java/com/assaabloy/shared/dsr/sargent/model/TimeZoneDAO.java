/*
 * Declares time zone access per door; in TimeZoneDAOImpl lists come ordered by position, and an
 * empty schedule set gives an empty list.
 */
package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.dao.GenericDAO;

import java.util.List;
import java.util.Set;

/**
 * The time zones each lock holds.
 */
public interface TimeZoneDAO extends GenericDAO<TimeZone> {

	List<TimeZone> getTimeZonesForDoor(String doorId);

	List<TimeZone> getTimeZonesForScheduleAndDoor(String scheduleId, String doorId);

	List<TimeZone> getTimezonesBySchedulesForDoor(Set<String> scheduleIds, String doorId);

	/**
	 * cachedPositions are positions already handed out but not yet stored, so repeated calls never
	 * return one twice.
	 */
	Integer getNextAvailablePosition(String doorId, List<Integer> cachedPositions);

	Long countNonEmptyTimezones(String doorId);

	void saveTimeZones(List<TimeZone> timeZones);

	void deleteTimeZones(List<TimeZone> timeZones);

	void deleteTimeZonesByDoor(String doorId);
}

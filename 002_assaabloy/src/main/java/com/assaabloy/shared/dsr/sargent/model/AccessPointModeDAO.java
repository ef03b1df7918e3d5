/*
 * Declares the queries for access-point modes. Every method is scoped to one door id, optionally
 * narrowed by one schedule id, a set of schedule ids or a mode id; one method deletes all of a
 * door's modes.
 */
package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.dao.GenericDAO;

import java.util.List;
import java.util.Set;

/**
 * The access-point modes of each door.
 */
public interface AccessPointModeDAO extends GenericDAO<AccessPointMode> {

	List<AccessPointMode> getAccessPointModesByDoorId(String doorId);

	List<AccessPointMode> getAccessPointModesByDoorAndScheduleId(String doorId, String scheduleId);

	List<AccessPointMode> getAccessPointModesByDoorAndScheduleIds(String doorId, Set<String> scheduleIds);

	AccessPointMode getAccessPointModeByDoorAndId(String doorId, String accessPointModeId);

	void deleteAccessPointModesByDoor(String doorId);
}

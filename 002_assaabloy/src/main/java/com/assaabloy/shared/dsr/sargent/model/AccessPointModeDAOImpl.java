/*
 * Implements the access-point mode queries in HQL against the current Hibernate session. Every
 * query extends the shared FROM clause, so each result is limited to one door, and the delete
 * reuses that clause as a bulk HQL delete.
 */
package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.dao.HibernateDAOImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The access-point modes of each door in the sargent schema.
 */
public class AccessPointModeDAOImpl extends HibernateDAOImpl<AccessPointMode> implements AccessPointModeDAO {

	/**
	 * Ends in the doorId condition so that callers can append further conditions with "and".
	 */
	private static final String FROM = "from " + AccessPointMode.class.getName() + " where doorId = :doorId";

	public AccessPointModeDAOImpl() {
		super(AccessPointMode.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<AccessPointMode> getAccessPointModesByDoorId(String doorId) {
		return getCurrentSession().createQuery(FROM).setString("doorId", doorId).list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<AccessPointMode> getAccessPointModesByDoorAndScheduleId(String doorId, String scheduleId) {
		return getCurrentSession().createQuery(FROM + " and scheduleId = :scheduleId").setString("doorId", doorId).setString("scheduleId", scheduleId)
		        .list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<AccessPointMode> getAccessPointModesByDoorAndScheduleIds(String doorId, Set<String> scheduleIds) {
		// An empty set returns early, since an empty "in" list gives invalid SQL in many
		// databases.
		if (scheduleIds.isEmpty()) {
			return new ArrayList<>();
		}
		return getCurrentSession().createQuery(FROM + " and scheduleId in (:scheduleIds)").setString("doorId", doorId)
		        .setParameterList("scheduleIds", scheduleIds).list();
	}

	/**
	 * @return the mode, or null when the door has none with that id
	 */
	@Override
	public AccessPointMode getAccessPointModeByDoorAndId(String doorId, String accessPointModeId) {
		// uniqueResult throws when more than one mode of the door shares the id.
		return (AccessPointMode) getCurrentSession().createQuery(FROM + " and accessPointModeId = :id").setString("doorId", doorId)
		        .setString("id", accessPointModeId).uniqueResult();
	}

	@Override
	public void deleteAccessPointModesByDoor(String doorId) {
		// A bulk delete runs directly in the database and bypasses the session cache, so modes of
		// this door already loaded in the session may be stale afterwards.
		getCurrentSession().createQuery("delete " + FROM).setString("doorId", doorId).executeUpdate();
	}
}

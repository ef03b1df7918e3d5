package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.dao.HibernateDAOImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The time zones each lock holds, in the sargent schema. Several time zones (of several
 * schedules) may share one position of the lock when they run at the same times.
 */
public class TimeZoneDAOImpl extends HibernateDAOImpl<TimeZone> implements TimeZoneDAO {

	private static final String FROM = "from " + TimeZone.class.getName() + " where doorId = :doorId";

	public TimeZoneDAOImpl() {
		super(TimeZone.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<TimeZone> getTimeZonesForDoor(String doorId) {
		return getCurrentSession().createQuery(FROM + " order by position").setString("doorId", doorId).list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<TimeZone> getTimeZonesForScheduleAndDoor(String scheduleId, String doorId) {
		return getCurrentSession().createQuery(FROM + " and scheduleId = :scheduleId order by position").setString("doorId", doorId)
		        .setString("scheduleId", scheduleId).list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<TimeZone> getTimezonesBySchedulesForDoor(Set<String> scheduleIds, String doorId) {
		if (scheduleIds.isEmpty()) {
			return new ArrayList<>();
		}
		return getCurrentSession().createQuery(FROM + " and scheduleId in (:scheduleIds) order by position").setString("doorId", doorId)
		        .setParameterList("scheduleIds", scheduleIds).list();
	}

	/**
	 * The lowest position from 1 up that no time zone of the door holds and that is not among the
	 * positions already handed out.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Integer getNextAvailablePosition(String doorId, List<Integer> cachedPositions) {
		Set<Integer> taken = new HashSet<Integer>(getCurrentSession().createQuery("select position " + FROM).setString("doorId", doorId).list());
		taken.addAll(cachedPositions);
		int position = 1;
		while (taken.contains(position)) {
			position++;
		}
		return position;
	}

	/**
	 * The positions of the lock that hold a time zone with days to run on.
	 */
	@Override
	public Long countNonEmptyTimezones(String doorId) {
		return (Long) getCurrentSession().createQuery("select count(distinct position) " + FROM + " and days <> 0").setString("doorId", doorId)
		        .uniqueResult();
	}

	@Override
	public void saveTimeZones(List<TimeZone> timeZones) {
		for (TimeZone timeZone : timeZones) {
			saveOrUpdate(timeZone);
		}
	}

	@Override
	public void deleteTimeZones(List<TimeZone> timeZones) {
		for (TimeZone timeZone : timeZones) {
			delete(timeZone);
		}
	}

	@Override
	public void deleteTimeZonesByDoor(String doorId) {
		getCurrentSession().createQuery("delete " + FROM).setString("doorId", doorId).executeUpdate();
	}
}

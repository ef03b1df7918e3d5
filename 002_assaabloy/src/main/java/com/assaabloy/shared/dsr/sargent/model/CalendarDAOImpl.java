/*
 * Answers CalendarDAO with two HQL queries on the current Hibernate session that share one door
 * filter, so each binds :doorId.
 */
package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.dao.HibernateDAOImpl;

import java.util.List;

/**
 * The calendars each lock holds, in the sargent schema.
 */
public class CalendarDAOImpl extends HibernateDAOImpl<Calendar> implements CalendarDAO {

	private static final String FROM = "from " + Calendar.class.getName() + " where doorId = :doorId";

	public CalendarDAOImpl() {
		super(Calendar.class);
	}

	@Override
	public Integer getCalendarsCountForDoor(String doorId) {
		// HQL count returns a Long, never null, which is narrowed here to Integer.
		return ((Long) getCurrentSession().createQuery("select count(*) " + FROM).setString("doorId", doorId).uniqueResult()).intValue();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Calendar> getCalendarsForDoor(String doorId) {
		return getCurrentSession().createQuery(FROM + " order by calendarNumber").setString("doorId", doorId).list();
	}
}

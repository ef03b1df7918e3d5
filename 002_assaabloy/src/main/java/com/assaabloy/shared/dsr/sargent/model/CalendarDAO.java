package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.dao.GenericDAO;

/**
 * The calendars each lock holds.
 */
public interface CalendarDAO extends GenericDAO<Calendar> {

	Integer getCalendarsCountForDoor(String doorId);
}

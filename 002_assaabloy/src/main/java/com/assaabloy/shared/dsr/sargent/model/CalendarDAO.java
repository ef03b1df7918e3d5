/*
 * Declares the count and the list of a door's calendars; CalendarDAOImpl orders the list by
 * calendar number.
 */
package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.dao.GenericDAO;

import java.util.List;

/**
 * The calendars each lock holds.
 */
public interface CalendarDAO extends GenericDAO<Calendar> {

	Integer getCalendarsCountForDoor(String doorId);

	List<Calendar> getCalendarsForDoor(String doorId);
}

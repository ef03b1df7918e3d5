package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.sargent.model.Calendar;
import com.assaabloy.shared.dsr.sargent.model.TimeZone;

import java.util.List;

/**
 * The schedules (time zones) service the controller agent downloads schedules with: a schedule as
 * a lock holds it.
 */
public interface TimeZoneService {

	/**
	 * The schedule's time zones on the door, one per interval, in access mode and with no position
	 * yet. They do not run on the days of the door's calendar of the given number (0: none).
	 */
	List<TimeZone> getTimeZones(Schedule schedule, String middlewareDoorId, int calendarNumber);

	/**
	 * The schedule's holidays as the door's calendar of the given number, or null when the schedule
	 * has no holidays.
	 */
	Calendar getHolidayCalendar(Schedule schedule, String middlewareDoorId, int calendarNumber);
}

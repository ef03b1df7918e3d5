/*
 * Turns a core Schedule into lock data for one door: getTimeZones makes one access-mode time zone
 * per interval, and getHolidayCalendar marks each holiday in one calendar. Both only read the
 * schedule and keep no state, so they can be called in any order.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.shared.dsr.model.internal.schedule.ScheduleInterval;
import com.assaabloy.shared.dsr.sargent.model.Calendar;
import com.assaabloy.shared.dsr.sargent.model.TimeZone;
import com.assaabloy.shared.dsr.sargent.r3.generated.TimeZoneMode;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns schedules into time zones and calendars: a time zone's days are bits, Monday the lowest,
 * and its times are minutes of the day.
 */
public class TimeZoneServiceImpl implements TimeZoneService {

	@Override
	public List<TimeZone> getTimeZones(Schedule schedule, String middlewareDoorId, int calendarNumber) {
		List<TimeZone> timeZones = new ArrayList<TimeZone>();
		for (ScheduleInterval interval : schedule.getIntervals()) {
			TimeZone timeZone = new TimeZone();
			timeZone.setDoorId(middlewareDoorId);
			timeZone.setScheduleId(schedule.getId());
			timeZone.setTimeZoneMode(TimeZoneMode.TIMEZONEMODE_ACCESS);
			int days = 0;
			for (DayOfWeek day : interval.getDays()) {
				// DayOfWeek values run from 1 for Monday to 7 for Sunday, so Monday sets bit 0 and
				// Sunday sets bit 6. For example, Monday and Friday give 1 | 16 = 17.
				days |= 1 << (day.getValue() - 1);
			}
			timeZone.setDays(days);
			// Minutes since midnight, so 08:30 gives 510; seconds are dropped.
			timeZone.setStartMinute(minuteOfDay(interval.getStart()));
			timeZone.setEndMinute(minuteOfDay(interval.getEnd()));
			timeZone.setCalendarNumber(calendarNumber);
			timeZones.add(timeZone);
		}
		return timeZones;
	}

	@Override
	public Calendar getHolidayCalendar(Schedule schedule, String middlewareDoorId, int calendarNumber) {
		// With no holidays, the caller gets null, not an empty calendar.
		if (schedule.getHolidays().isEmpty()) {
			return null;
		}
		Calendar calendar = new Calendar();
		calendar.setDoorId(middlewareDoorId);
		calendar.setCalendarNumber(calendarNumber);
		for (MonthDay holiday : schedule.getHolidays()) {
			// Months are passed counted from zero, so March 17 becomes month 2, day 17.
			calendar.setDay(holiday.getMonthValue() - 1, holiday.getDayOfMonth(), true);
		}
		return calendar;
	}

	private static int minuteOfDay(LocalTime time) {
		// Result runs from 0 to 1439.
		return time.getHour() * 60 + time.getMinute();
	}
}

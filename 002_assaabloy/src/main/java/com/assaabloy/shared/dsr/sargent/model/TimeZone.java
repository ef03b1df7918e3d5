package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.sargent.SargentPersistenceBase;
import com.assaabloy.shared.dsr.sargent.r3.generated.TimeZoneMode;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * One time zone of a schedule as a lock holds it, at its position in the lock (table timezone):
 * the days of the week it runs on (bit 0 Monday ... bit 6 Sunday), from its start to its end
 * minute of the day, except on the days of its calendar (0: none). A time zone with no days is
 * empty: it clears its position.
 */
@Entity
@Table(name = "timezone")
@Getter
@Setter
public class TimeZone extends SargentPersistenceBase {

	private static final long serialVersionUID = 1L;

	private String doorId;
	private String scheduleId;
	private Integer position;
	@Enumerated(EnumType.STRING)
	private TimeZoneMode timeZoneMode;
	private int days;
	private int startMinute;
	private int endMinute;
	private int calendarNumber;

	/**
	 * Whether the other time zone runs at the same times in the same mode, so one position of the
	 * lock serves both.
	 */
	public boolean isSameAs(TimeZone other) {
		return timeZoneMode == other.timeZoneMode && days == other.days && startMinute == other.startMinute && endMinute == other.endMinute
		        && calendarNumber == other.calendarNumber;
	}

	/**
	 * A copy in another mode, not stored yet and with no position.
	 */
	public TimeZone copyIn(TimeZoneMode mode) {
		TimeZone copy = new TimeZone();
		copy.setDoorId(doorId);
		copy.setScheduleId(scheduleId);
		copy.setTimeZoneMode(mode);
		copy.setDays(days);
		copy.setStartMinute(startMinute);
		copy.setEndMinute(endMinute);
		copy.setCalendarNumber(calendarNumber);
		return copy;
	}
}

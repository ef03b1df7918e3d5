package com.assaabloy.shared.dsr.model.internal.schedule;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.EnumSet;
import java.util.Set;

import lombok.Getter;

/**
 * A part of a schedule: on the given days of the week, from the start time to the end time.
 */
@Getter
public class ScheduleInterval implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Set<DayOfWeek> days;

	private final LocalTime start;

	private final LocalTime end;

	public ScheduleInterval(Set<DayOfWeek> days, LocalTime start, LocalTime end) {
		this.days = days.isEmpty() ? EnumSet.noneOf(DayOfWeek.class) : EnumSet.copyOf(days);
		this.start = start;
		this.end = end;
	}
}

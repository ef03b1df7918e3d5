package com.assaabloy.shared.dsr.model.internal.schedule;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;

import java.time.MonthDay;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lombok.Getter;

/**
 * A schedule: when authorizations and access-point modes apply. It runs in its intervals, except
 * on its holidays (days of any year).
 */
@Getter
public class Schedule extends PersistenceBase {

	private static final long serialVersionUID = 1L;

	private final List<ScheduleInterval> intervals = new ArrayList<>();

	private final Set<MonthDay> holidays = new TreeSet<>();

	public Schedule() {
	}

	public Schedule(String id) {
		setId(id);
	}
}

/*
 * Stores one month's active days as a BitSet in which date d sits at bit d − 1, and keeps the
 * owning Calendar and the month's index.
 */
package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.sargent.SargentPersistenceBase;

import java.util.BitSet;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class Month extends SargentPersistenceBase {

	private static final long serialVersionUID = -4189398945124442420L;
	private BitSet days;
	private Calendar calendar;
	private int idx;

	public Month() {
		days = new BitSet(32);
	}
	
	public Calendar getCalendar() {
		return calendar;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	public Month(Calendar cale, int idx) {
		this();
		setCalendar(cale);
		setIdx(idx);
	}

	public BitSet getDays() {
		return days;
	}

	public void setDays(BitSet days) {
		this.days = days;
	}

	public boolean getDay(int date) {
		return days.get(date - 1);
	}

	public void setDay(int date, boolean active) {
		days.set(date - 1, active);
	}

	public void setDay(int fromDate, int toDate, boolean active) {
		// toDate is exclusive, so setDay(1, 32, true) marks dates 1 to 31. A date of 0 gives index
		// -1, and BitSet then throws IndexOutOfBoundsException.
		days.set(fromDate - 1, toDate - 1, active);
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	@Override
	public String toString() {
		// calendar is left out because Calendar's toString reflects its months, so following the
		// back reference would recurse without end.
		return new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).setExcludeFieldNames("calendar")
				.toString();
	}
}

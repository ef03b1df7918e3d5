/*
 * Holds a door's yearly day calendar as twelve Month objects, each a bit set of active days, and
 * packs it into bytes. Callers pass a month index from 0 to 11 and a date from 1 to 31, and each
 * Month stores date d at bit d − 1. getMonthsAsByteArray and getMonthsAsListOfByteArray both run
 * each month's bits through convertMonth, which gives four bytes per month in month order.
 */
package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.sargent.SargentPersistenceBase;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class Calendar extends SargentPersistenceBase {
	private static final long serialVersionUID = 361483371005367739L;
	private String doorId;
	private Integer calendarNumber;
	/**
	 * Each Month gets this calendar as its back reference and its own index, so array slot i holds
	 * month i.
	 */
	private Month months[] = { new Month(this, 0), new Month(this, 1), new Month(this, 2), new Month(this, 3),
			new Month(this, 4), new Month(this, 5), new Month(this, 6), new Month(this, 7), new Month(this, 8),
			new Month(this, 9), new Month(this, 10), new Month(this, 11) };

	/**
	 *
	 * @param month is index 0 - 11
	 * @param date  is index 1 - 31
	 */
	public boolean getDay(int month, int date) {
		return months[month].getDay(date);
	}

	public void setDay(int month, int date, boolean active) {
		months[month].setDay(date, active);
	}

	public void setAllDays(boolean active){
		// The upper bound of setDay is exclusive, so 1 to 32 covers bits 0 to 30, which are dates
		// 1 through 31 in every month, short months included.
		months[0].setDay(1,32, active);
		months[1].setDay(1,32, active);
		months[2].setDay(1,32, active);
		months[3].setDay(1,32, active);
		months[4].setDay(1,32, active);
		months[5].setDay(1,32, active);
		months[6].setDay(1,32, active);
		months[7].setDay(1,32, active);
		months[8].setDay(1,32, active);
		months[9].setDay(1,32, active);
		months[10].setDay(1,32, active);
		months[11].setDay(1,32, active);
	}
	

	// Four bytes per month, twelve months in order
	public byte[] getMonthsAsByteArray() {
		byte[] result = new byte[12 * 4];

		int position = 0;

		for (Month month : months) {
			// Every month takes exactly four bytes, so month m starts at offset 4 * m in the
			// 48-byte result.
			System.arraycopy(convertMonth(month.getDays()), 0, result, position, 4);
			position += 4;
		}

		return result;
	}

	List<byte[]> getMonthsAsListOfByteArray() {
		List<byte[]> result = new ArrayList<byte[]>();

		for (Month month : months) {
			result.add(convertMonth(month.getDays()));
		}

		return result;
	}

	private byte[] convertMonth(BitSet bitSet) {
		byte[] month = new byte[4];

		for (int i = 0; i < 32; i++) {
			if (bitSet.get(i)) {
				// Bit i goes into byte i / 8 at bit i % 8, least significant first: date 1 (bit 0)
				// sets byte 0 to 0x01, and date 10 (bit 9) sets byte 1 to 0x02.
				month[i / 8] |= 1 << (i % 8);
			}
		}

		return month;
	}

	public String getDoorId() {
		return doorId;
	}

	public void setDoorId(String doorId) {
		this.doorId = doorId;
	}

	public Integer getCalendarNumber() {
		return calendarNumber;
	}

	public void setCalendarNumber(Integer calendarNumber) {
		this.calendarNumber = calendarNumber;
	}

	public Month[] getMonths() {
		return months;
	}

	public void setMonths(Month[] months) {
		this.months = months;
	}

	@Override
	public String toString() {
		return new ReflectionToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE).setExcludeFieldNames("doorId")
				.toString();
	}
}

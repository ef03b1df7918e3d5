/*
 * Builds the define-calendar command frame from a Calendar and a CalendarFieldParser built from or
 * supplying that calendar. toByteArray places the parser's bytes behind a three-byte header: total
 * frame length, command ordinal and calendar number.
 */
package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.model.Calendar;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.CalendarFieldParser;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class CommandDefineCalendar extends SimpleCommand {
	private final Calendar calendar;
	private CalendarFieldParser fieldParser;
	
	public CommandDefineCalendar(Calendar calendar) {
		this.calendar = calendar;
		this.fieldParser = new CalendarFieldParser(calendar);
	}

	/**
	 * Creates a blank Calendar with the given number and allDays cleared; the parser is built
	 * inside this(...) before those two setters run.
	 */
	public CommandDefineCalendar(int position) {
		this(new Calendar());
		calendar.setCalendarNumber(position);
		calendar.setAllDays(false);
	}
	
	public CommandDefineCalendar(CalendarFieldParser fieldParser){
		this.fieldParser = fieldParser;
		this.calendar = fieldParser.getValue();
	}

	@Override
	public CmdCommand getCommand() {
		return CmdCommand.CMD_DEFINECALENDAR;
	}
	
	@Override
	public byte[] toByteArray() {
		byte[] data = fieldParser.toByteArray();
		// Byte 0 counts the whole frame, header included, so 10 parser bytes give a 13-byte array
		// whose first byte is 13.
		byte[] result = new byte[3 + data.length];
		result[0] = ByteUtils.intToByte(result.length);
		result[1] = ByteUtils.intToByte(getCommand().ordinal());
		result[2] = ByteUtils.intToByte(calendar.getCalendarNumber());
		System.arraycopy(data, 0, result, 3, data.length);
		
		return result;
	}

	@Override
	public int getLength() {
		// Derives the length from the calendar's month bytes plus the three header bytes, not from
		// the parser output.
		return calendar.getMonthsAsByteArray().length + 3;
	}

	public CalendarFieldParser getFieldParser() {
		return fieldParser;
	}
	
	@Override
	public String toString() {
		return new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
		.setExcludeFieldNames("fieldParser").toString();
	}
}

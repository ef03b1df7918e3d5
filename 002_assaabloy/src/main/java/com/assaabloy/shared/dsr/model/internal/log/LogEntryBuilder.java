package com.assaabloy.shared.dsr.model.internal.log;

import java.util.Calendar;
import java.util.Date;

/**
 * Builds a log entry of a family and code, from an origin, at a time, with its named values.
 */
public class LogEntryBuilder {

	private final LogEntry logEntry = new LogEntry();

	public LogEntryBuilder(LogFamily family, LogCode code, LogOrigin origin, Date timeStamp) {
		logEntry.setFamily(family);
		logEntry.setCode(code);
		logEntry.setOrigin(origin);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(timeStamp);
		logEntry.setTimeStamp(calendar);
	}

	public LogEntryBuilder addIntData(String name, long value) {
		logEntry.addIntData(name, value);
		return this;
	}

	public LogEntryBuilder addStringData(String name, String value) {
		logEntry.addStringData(name, value);
		return this;
	}

	public LogEntry getLogEntry() {
		return logEntry;
	}
}

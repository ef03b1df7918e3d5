/*
 * Builds a new AlarmLogEntry from a log entry, setting the family to ALARM and copying every other
 * field except the id and the cardholder link.
 */
package com.assaabloy.shared.dsr.model.internal.log;

import java.util.ArrayList;

/**
 * Copies a log entry into an alarm entry of the ALARM family.
 */
public class LogToAlarmLogEntryTransformer {

	public AlarmLogEntry transform(LogEntry logEntry) {
		AlarmLogEntry alarm = new AlarmLogEntry();
		alarm.setFamily(LogFamily.ALARM);
		alarm.setCode(logEntry.getCode());
		alarm.setOrigin(logEntry.getOrigin());
		alarm.setTimeStamp(logEntry.getTimeStamp());
		alarm.setRead(logEntry.isRead());
		alarm.setUserId(logEntry.getUserId());
		alarm.setTempPrimaryKey(logEntry.getTempPrimaryKey());
		// Copying into a new list means data added to the alarm does not reach the source entry,
		// but the LogData items are shared between them.
		alarm.setLogData(new ArrayList<>(logEntry.getLogData()));
		return alarm;
	}
}

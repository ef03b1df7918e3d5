package com.assaabloy.shared.dsr.model.internal.log;

/**
 * A log entry published as an alarm.
 */
public class AlarmLogEntry extends LogEntry {

	private static final long serialVersionUID = 1L;
}

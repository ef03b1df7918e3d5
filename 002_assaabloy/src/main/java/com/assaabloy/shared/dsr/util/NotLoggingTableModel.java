package com.assaabloy.shared.dsr.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;

/**
 * The table model in use when no table shows the log: it keeps the minimum level it is given and
 * shows nothing.
 */
public class NotLoggingTableModel implements DsrAppendable<LogEvent> {

	private volatile Level minimumLevel = Level.INFO;

	@Override
	public void setMinimumLevel(Level level) {
		minimumLevel = level;
	}
}

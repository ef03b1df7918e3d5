package com.assaabloy.shared.dsr.messaging;

import com.assaabloy.shared.dsr.model.internal.log.LogEntry;

import java.io.Serializable;

/**
 * A log entry or alarm a door module hands to the core, to be stored or published.
 */
public class DsrEventMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final LogEntry logEntry;

	public DsrEventMessage(LogEntry logEntry) {
		this.logEntry = logEntry;
	}

	public LogEntry getLogEntry() {
		return logEntry;
	}

	@Override
	public String toString() {
		return "DsrEventMessage[" + logEntry.getCode() + " of " + logEntry.getOrigin().getOriginId() + "]";
	}
}

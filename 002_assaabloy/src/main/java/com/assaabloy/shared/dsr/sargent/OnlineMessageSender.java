/*
 * Turns a door coming online into a GENERAL COMMUNICATION_START log entry with the door as its
 * origin. It then hands that entry to the door event interface twice, first to store it and then
 * to send it. The interface must be set through the setter before signalDoorOnline is called.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogOriginType;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;

import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tells the core that a door has come online: a COMMUNICATION_START entry of the door, stored and
 * sent as an event.
 */
public class OnlineMessageSender {

	private static final Logger LOGGER = LogManager.getLogger(OnlineMessageSender.class);

	private DoorEventInterface doorEventInterface;

	public void setDoorEventInterface(DoorEventInterface doorEventInterface) {
		this.doorEventInterface = doorEventInterface;
	}

	public void signalDoorOnline(Long sessionId, String accessPointId, SerialNumber.Power power) {
		// The power value is only logged; it never enters the log entry.
		LOGGER.info("Door {} ({}) is online for session id: {}", accessPointId, power, sessionId);
		LogEntry logEntry = new LogEntry();
		logEntry.setFamily(LogFamily.GENERAL);
		logEntry.setCode(LogCode.COMMUNICATION_START);
		// The time stamp is this JVM's current time in its default zone, not a time reported by
		// the door.
		logEntry.setTimeStamp(Calendar.getInstance());
		logEntry.getOrigin().setOriginId(accessPointId);
		logEntry.getOrigin().setLogOriginType(LogOriginType.DOOR);
		// Each call gets its own DsrEventMessage around the same entry, and saving comes before
		// sending.
		doorEventInterface.saveLogs(new DsrEventMessage(logEntry), accessPointId);
		doorEventInterface.sendEvent(new DsrEventMessage(logEntry), accessPointId);
	}
}

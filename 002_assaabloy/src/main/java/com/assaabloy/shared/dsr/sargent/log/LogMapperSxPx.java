package com.assaabloy.shared.dsr.sargent.log;

import com.assaabloy.shared.dsr.model.internal.accesspointattribute.AccessPointDoorState;
import com.assaabloy.shared.dsr.model.internal.accesspointattribute.AccessPointLockState;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.sargent.r3.generated.AlarmID;
import com.assaabloy.shared.dsr.sargent.r3.generated.Event;

import java.util.EnumMap;
import java.util.Map;

/**
 * Maps the alarms and events of an SxPx lock to log codes, and log codes to the door and lock
 * states they leave the door in. Alarms and events without a log code are ignored.
 */
public final class LogMapperSxPx {

	private static final Map<AlarmID, LogCode> ALARMS = new EnumMap<>(AlarmID.class);
	private static final Map<Event, LogCode> EVENTS = new EnumMap<>(Event.class);
	private static final Map<LogCode, AccessPointDoorState> DOOR_STATES = new EnumMap<>(LogCode.class);
	private static final Map<LogCode, AccessPointLockState> LOCK_STATES = new EnumMap<>(LogCode.class);

	static {
		ALARMS.put(AlarmID.ALARMID_DOORFORCED, LogCode.DOOR_FORCED_OPEN);
		ALARMS.put(AlarmID.ALARMID_DOORAJAR, LogCode.DOOR_HELD_OPEN);
		ALARMS.put(AlarmID.ALARMID_KEYOVERRIDE, LogCode.KEY_OVERRIDE);
		ALARMS.put(AlarmID.ALARMID_BATTERYLOW, LogCode.BATTERY_LOW);
		ALARMS.put(AlarmID.ALARMID_TAMPER, LogCode.TAMPER);

		EVENTS.put(Event.EVENT_ACCESSGRANTED, LogCode.ACCESS_GRANTED);
		EVENTS.put(Event.EVENT_DOORLOCKED, LogCode.DOOR_LOCKED);
		EVENTS.put(Event.EVENT_DOORUNLOCKED, LogCode.DOOR_UNLOCKED);
		EVENTS.put(Event.EVENT_DOOROPENED, LogCode.DOOR_OPENED);
		EVENTS.put(Event.EVENT_DOORCLOSED, LogCode.DOOR_CLOSED);

		DOOR_STATES.put(LogCode.DOOR_FORCED_OPEN, AccessPointDoorState.FORCED_OPEN);
		DOOR_STATES.put(LogCode.DOOR_HELD_OPEN, AccessPointDoorState.DOOR_HELD);
		DOOR_STATES.put(LogCode.KEY_OVERRIDE, AccessPointDoorState.OPEN);
		DOOR_STATES.put(LogCode.DOOR_OPENED, AccessPointDoorState.OPEN);
		DOOR_STATES.put(LogCode.DOOR_CLOSED, AccessPointDoorState.CLOSED);

		LOCK_STATES.put(LogCode.DOOR_LOCKED, AccessPointLockState.LOCKED);
		LOCK_STATES.put(LogCode.DOOR_UNLOCKED, AccessPointLockState.UNLOCKED);
		LOCK_STATES.put(LogCode.ACCESS_GRANTED, AccessPointLockState.UNLOCKED);
	}

	private LogMapperSxPx() {
	}

	public static LogCode convertAlarm(AlarmID alarmId) {
		return ALARMS.get(alarmId);
	}

	public static boolean ignoredAlarm(AlarmID alarmId) {
		return !ALARMS.containsKey(alarmId);
	}

	public static LogCode convertEvent(Event event) {
		return EVENTS.get(event);
	}

	public static boolean ignoredEvent(Event event) {
		return !EVENTS.containsKey(event);
	}

	/**
	 * @return the door state the logged code leaves the door in, or null when it says nothing of it
	 */
	public static AccessPointDoorState getAccessPointDoorState(LogCode logCode) {
		return DOOR_STATES.get(logCode);
	}

	/**
	 * @return the lock state the logged code leaves the lock in, or null when it says nothing of it
	 */
	public static AccessPointLockState getAccessPointAccessPointLockState(LogCode logCode) {
		return LOCK_STATES.get(logCode);
	}
}

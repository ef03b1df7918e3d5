package stub.doorcore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stub.doorcore.ModuleOnLoopback.await;

import com.assaabloy.shared.dsr.exception.BadParameterException;
import com.assaabloy.shared.dsr.exception.DoorMaxLimitMisMatchException;
import com.assaabloy.shared.dsr.exception.DoorTimeoutCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorUnavailableCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorUnrecoverableErrorCommunicationException;
import com.assaabloy.shared.dsr.exception.IntegrityCheckFailureException;
import com.assaabloy.shared.dsr.exception.KeyChangeFailureException;
import com.assaabloy.shared.dsr.exception.RecoverableDsrRuntimeException;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandFilters;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetConfig;
import com.assaabloy.shared.dsr.sargent.r3.generated.AlarmID;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.Event;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.r3.generated.SystemConfigItemLimit;
import com.assaabloy.shared.dsr.sargent.r3.generated.UnlockMode;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueBoolean;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueByte;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import stub.lock.LockStandIn;

/**
 * Each job of the door agent through the module the core stand-in starts, on a lock stand-in
 * connected over loopback, then the error paths they rest on.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DoorJobsTest {

	static final String LEGACY = "3_0p05n18";
	static final String CURRENT = "3_0p09_cx_v3530";

	private ModuleOnLoopback module;
	private DoorCoreStandIn core;

	@BeforeAll
	void start() throws Exception {
		module = new ModuleOnLoopback("jobs", 19210, Collections.emptyMap());
		core = module.core;
	}

	@AfterAll
	void stop() throws Exception {
		module.close();
	}

	private static long count(LockStandIn lock, CmdCommand code) {
		return lock.getReceived().stream().filter(c -> c.getCommand() == code).count();
	}

	@Test
	void batteryLockIntroducesItselfAndItsDoorIsRegistered() throws Exception {
		module.online("R3LKB000000101", LEGACY);
		Door door = core.findDoor("R3LKB000000101");
		assertTrue(door.isConnected());
		assertTrue(door.getIpAddress().startsWith("127.0.1."), door.getIpAddress());
		assertEquals(SerialNumber.BATTERY_POWERED_DOOR_TYPE_ID, door.getDoorType().getDoorTypeId());
		assertEquals(door.getId(), module.jdbc.queryForObject("select ipr3_middlewaredoorid from assaabloy_ipr3_s2door where ipr3_serialnumber = ?",
		        String.class, "R3LKB000000101"));
		assertEquals(LEGACY, door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION));
	}

	@Test
	void poweredLockIsAskedToIntroduceItselfWithOneSerialNumberQuery() throws Exception {
		LockStandIn lock = module.online("R3LKP000000102", LEGACY);
		assertEquals(SerialNumber.POWERED_DOOR_TYPE_ID, core.findDoor("R3LKP000000102").getDoorType().getDoorTypeId());
		assertEquals(CmdCommand.CMD_HANDSHAKE, lock.getReceived().get(0).getCommand());
		// The handshake's OK is followed by one serial number query (the internal one the core
		// reads afterwards is three bytes long).
		long queries = lock.getReceivedBytes().stream().filter(b -> b[1] == CmdCommand.CMD_QUERYSERIALNUMBER.ordinal() && b.length == 2).count();
		assertEquals(1, queries);
	}

	@Test
	void lockAskingForTheTimeGetsItsClockSet() throws Exception {
		LockStandIn lock = module.online("R3LKB000000103", LEGACY);
		core.execute("settime R3LKB000000103 2001-02-03 04:05:06");
		assertTrue(lock.getClock().getTime() < Instant.parse("2002-01-01T00:00:00Z").toEpochMilli());
		lock.askForTime();
		await(() -> Math.abs(lock.getClock().getTime() - System.currentTimeMillis()) < 5000, 5000);
	}

	@Test
	void timeIsSetAndRead() throws Exception {
		LockStandIn lock = module.online("R3LKB000000104", LEGACY);
		assertEquals("lock time set to 2024-05-06 07:08:09", core.execute("settime R3LKB000000104 2024-05-06 07:08:09"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(format.parse("2024-05-06 07:08:09").getTime(), lock.getClock().getTime(), 3000);
		assertTrue(core.execute("time R3LKB000000104").startsWith("lock time 2024-05-06 07:08"));
	}

	@Test
	void daylightSavingRulesComeFromBothTransitionsOfTheServersZone() throws Exception {
		LockStandIn lock = module.online("R3LKB000000105", LEGACY);
		ZoneId zone = ZoneId.of("America/New_York");
		if (!zone.getRules().isDaylightSavings(Instant.now())) {
			zone = ZoneId.of("Australia/Sydney");
		}
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(zone));
		try {
			core.execute("dst R3LKB000000105");
		} finally {
			TimeZone.setDefault(saved);
		}
		ZoneOffsetTransition started = zone.getRules().previousTransition(Instant.now());
		ZoneOffsetTransition ends = zone.getRules().nextTransition(Instant.now());
		assertEquals(14, count(lock, CmdCommand.CMD_SETCONFIG));
		assertTrue(((ConfigParameterValueBoolean) lock.getConfig(ConfigItem.CONFIGITEM_DST_SET)).getValue());
		assertEquals(started.getDateTimeBefore().getHour(), ((ConfigParameterValueByte) lock.getConfig(ConfigItem.CONFIGITEM_DST_FORWARD_HOUR)).getValue());
		assertEquals(ends.getDateTimeBefore().getHour(), ((ConfigParameterValueByte) lock.getConfig(ConfigItem.CONFIGITEM_DST_BACK_HOUR)).getValue());
		assertEquals(60, ((ConfigParameterValueByte) lock.getConfig(ConfigItem.CONFIGITEM_DST_FORWARD_ADJUST)).getValue());
	}

	@Test
	void doorIsLockedAndUnlockedRemotely() throws Exception {
		LockStandIn lock = module.online("R3LKB000000106", LEGACY);
		core.execute("unlock R3LKB000000106");
		await(() -> lock.getLockState() == UnlockMode.UNLOCKMODE_UNLOCK, 3000);
		core.execute("lock R3LKB000000106");
		await(() -> lock.getLockState() == UnlockMode.UNLOCKMODE_LOCK, 3000);
	}

	@Test
	void configurationSystemLimitsAndFiltersArePushed() throws Exception {
		LockStandIn lock = module.online("R3LKB000000107", LEGACY);
		core.execute("config R3LKB000000107 CALLBACKLATER=5 NVRAMDIRTY=1");
		core.execute("limits R3LKB000000107 USERS=2000 TIMEZONES=20");
		core.execute("filters R3LKB000000107 reporting 0100000000100");
		assertEquals(5, ((ConfigParameterValueByte) lock.getConfig(ConfigItem.CONFIGITEM_CALLBACKLATER)).getValue());
		assertTrue(((ConfigParameterValueBoolean) lock.getConfig(ConfigItem.CONFIGITEM_NVRAMDIRTY)).getValue());
		assertEquals(2000, lock.getLimit(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_USERS));
		assertEquals(20, lock.getLimit(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_TIMEZONES));
		assertTrue(lock.getReceived().stream().anyMatch(c -> c instanceof CommandFilters));
	}

	@Test
	void configurationTooLongForTheLocksBufferIsRefusedBeforeAnythingIsSent() throws Exception {
		LockStandIn lock = module.online("R3LKB000000108", LEGACY);
		long sent = count(lock, CmdCommand.CMD_SETCONFIG);
		String description = String.join("", Collections.nCopies(130, "x"));
		assertThrows(BadParameterException.class, () -> core.execute("config R3LKB000000108 CALLBACKLATER=9 LOCKDESCRIPTION=" + description));
		assertEquals(sent, count(lock, CmdCommand.CMD_SETCONFIG));
	}

	@Test
	void logsAreReadAndClearedFromALegacyLock() throws Exception {
		readAndClearLogs("R3LKB000000109", LEGACY);
	}

	@Test
	void enhancedLogsAreReadAndClearedFromACurrentLock() throws Exception {
		LockStandIn lock = readAndClearLogs("R3LKB000000110", CURRENT);
		// The dump requests ask for the enhanced records (last byte 1).
		for (int i = 0; i < lock.getReceived().size(); i++) {
			if (lock.getReceived().get(i).getCommand() == CmdCommand.CMD_ALARMLOGDUMP) {
				byte[] request = lock.getReceivedBytes().get(i);
				assertEquals(1, request[request.length - 1]);
			}
		}
	}

	private LockStandIn readAndClearLogs(String serial, String firmware) throws Exception {
		LockStandIn lock = module.online(serial, firmware);
		lock.raiseAlarm(AlarmID.ALARMID_DOORAJAR, 0);
		lock.raiseEvent(Event.EVENT_DOORLOCKED, 0);
		// A credential that is not whole bytes of hex is refused, and nothing is kept of it.
		assertThrows(IllegalArgumentException.class, () -> lock.raiseDeclined("98765"));
		assertEquals(2, lock.getLogCount());
		lock.raiseDeclined("1234");
		String read = core.execute("logs " + serial);
		assertTrue(read.startsWith("3 log entries read"), read);
		assertTrue(read.contains("ALARM DOOR_HELD_OPEN") && read.contains("ACCESS ACCESS_DENIED") && read.contains("GENERAL DOOR_LOCKED"), read);
		assertEquals(0, lock.getLogCount());
		assertEquals(1, count(lock, CmdCommand.CMD_CLEARNVRAM));
		return lock;
	}

	@Test
	void unsolicitedEventsAreStoredPublishedAndSetTheDoorsState() throws Exception {
		LockStandIn lock = module.online("R3LKB000000111", LEGACY);
		int published = core.getPublished().size();
		lock.raiseAlarm(AlarmID.ALARMID_DOORFORCED, 0);
		lock.raiseEvent(Event.EVENT_DOORUNLOCKED, 0);
		await(() -> core.getStoredLogs("R3LKB000000111").stream().filter(e -> e.getCode() != LogCode.COMMUNICATION_START).count() == 2, 5000);
		List<LogCode> events = core.getPublished().subList(published, core.getPublished().size()).stream().map(DsrEventMessage::getLogEntry)
		        .map(LogEntry::getCode).collect(Collectors.toList());
		assertTrue(events.containsAll(List.of(LogCode.DOOR_FORCED_OPEN, LogCode.DOOR_UNLOCKED)), events.toString());
		await(() -> "UNLOCKED".equals(core.findDoor("R3LKB000000111").getAttribute(AccessPointAttribute.LOCK_STATE)), 5000);
		assertEquals("FORCED_OPEN", core.findDoor("R3LKB000000111").getAttribute(AccessPointAttribute.DOOR_STATE));
	}

	@Test
	void nvramImageIsSavedToAFile(@TempDir Path folder) throws Exception {
		LockStandIn lock = module.online("R3LKB000000112", LEGACY);
		lock.raiseEvent(Event.EVENT_DOOROPENED, 0);
		core.execute("nvram R3LKB000000112 " + folder);
		byte[] image = Files.readAllBytes(folder.resolve("R3LKB000000112_" + LEGACY + ".bin"));
		assertArrayEquals("RLER3LKB000000112".getBytes(), java.util.Arrays.copyOf(image, 17));
		assertTrue(image.length > 20);
	}

	@Test
	void attributesAreReadFromTheLock() throws Exception {
		module.online("R3LKB000000113", LEGACY);
		core.execute("unlock R3LKB000000113");
		String attributes = core.execute("attributes R3LKB000000113 SERIAL_NUMBER FIRMWARE_VERSION LOCK_STATE BATTERY_LEVEL DOOR_STATE");
		assertTrue(attributes.contains("SERIAL_NUMBER=R3LKB000000113") && attributes.contains("FIRMWARE_VERSION=" + LEGACY)
		        && attributes.contains("LOCK_STATE=UNLOCKED") && attributes.contains("BATTERY_LEVEL=" + 600) && attributes.contains("DOOR_STATE=NONE"),
		        attributes);
		assertEquals("UNLOCKED", core.findDoor("R3LKB000000113").getAttribute(AccessPointAttribute.LOCK_STATE));
		assertTrue(core.execute("info R3LKB000000113").startsWith("{0=(5000, null), 1=(64, null)"));
	}

	@Test
	void integrityCheckComparesTheLocksLimitsAndCountsWithTheModules() throws Exception {
		module.online("R3LKB000000124", LEGACY);
		String door = core.findDoor("R3LKB000000124").getId();
		assertEquals("integrity check passed", core.execute("integrity R3LKB000000124"));
		AccessPointSystemConfig users = core.getSystemLimits(door).get(SystemConfigItemLimit.SYSTEMCONFIGITEMLIMIT_USERS.ordinal());
		users.setSystemConfigValue("1000");
		assertThrows(DoorMaxLimitMisMatchException.class, () -> core.execute("integrity R3LKB000000124"));
		users.setSystemConfigValue("2400");
		// A user the module holds for the door that the lock does not.
		module.jdbc.update("insert into assaabloy_ipr3_sargentuser (ipr3_id, ipr3_userid, ipr3_doorid, ipr3_position, ipr3_status) values (?, ?, ?, ?, ?)",
		        "su-124", "user-124", door, 5, "SYNCHRONIZED");
		assertThrows(IntegrityCheckFailureException.class, () -> core.execute("integrity R3LKB000000124"));
	}

	@Test
	void keyIsChangedAndTheLockTalksUnderTheNewOne() throws Exception {
		String oldKey = "000102030405060708090A0B0C0D0E0F";
		String newKey = "F0E0D0C0B0A090807060504030201000";
		core.setLockKey("R3LKB000000114", oldKey);
		LockStandIn lock = module.connect("R3LKB000000114", LEGACY, oldKey, null);
		await(() -> core.isOnline("R3LKB000000114"), 10000);
		core.run(c -> null);
		assertEquals("key changed", core.execute("key R3LKB000000114 " + newKey));
		assertEquals(newKey, lock.getKey());
		assertTrue(core.execute("time R3LKB000000114").startsWith("lock time"));
	}

	@Test
	void lockStartedOnItsCommandLineConnectsFromTheAddressGivenBesideAKeyedLock() throws Exception {
		String key = "000102030405060708090A0B0C0D0E0F";
		core.setLockKey("R3LKB000000125", key);
		module.connect("R3LKB000000125", LEGACY, key, null);
		await(() -> core.isOnline("R3LKB000000125"), 10000);
		InputStream in = System.in;
		PipedOutputStream console = new PipedOutputStream();
		System.setIn(new PipedInputStream(console));
		Thread lock = new Thread(() -> {
			try {
				LockStandIn.main(new String[] { "--from", "127.0.2.1", "127.0.0.1", String.valueOf(module.port), "R3LKP000000126" });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		lock.start();
		try {
			await(() -> core.isOnline("R3LKP000000126"), 10000);
			assertEquals("127.0.2.1", core.findDoor("R3LKP000000126").getIpAddress());
		} finally {
			console.write("quit\n".getBytes());
			lock.join(5000);
			System.setIn(in);
		}
	}

	@Test
	void keyChangeFailsWhenTheLockHasAnotherKey() throws Exception {
		core.setLockKey("R3LKB000000115", "000102030405060708090A0B0C0D0E0F");
		module.connect("R3LKB000000115", LEGACY, "11111111111111111111111111111111", null);
		await(() -> core.isOnline("R3LKB000000115"), 10000);
		assertThrows(KeyChangeFailureException.class, () -> core.execute("key R3LKB000000115 F0E0D0C0B0A090807060504030201000"));
	}

	@Test
	void lostCommandIsSentAgain() throws Exception {
		LockStandIn lock = module.online("R3LKB000000116", LEGACY);
		lock.drop(CmdCommand.CMD_SETCONFIG);
		core.execute("config R3LKB000000116 CALLBACKLATER=7");
		assertEquals(7, ((ConfigParameterValueByte) lock.getConfig(ConfigItem.CONFIGITEM_CALLBACKLATER)).getValue());
		assertEquals(2, lock.getReceived().stream().filter(c -> c instanceof CommandSetConfig).count());
	}

	@Test
	void unansweredCommandTimesOut() throws Exception {
		LockStandIn lock = module.online("R3LKB000000117", LEGACY);
		lock.setAnswering(false);
		assertThrows(DoorTimeoutCommunicationException.class, () -> core.execute("time R3LKB000000117"));
	}

	@Test
	void errorAnswerIsUnrecoverable() throws Exception {
		LockStandIn lock = module.online("R3LKB000000118", LEGACY);
		lock.failNext(CmdCommand.CMD_QUERYDATETIME, ResponseType.RESPONSETYPE_ERROR);
		assertThrows(DoorUnrecoverableErrorCommunicationException.class, () -> core.execute("time R3LKB000000118"));
	}

	@Test
	void lostLockSessionIsHandshakenAgainAndTheJobMayBeRetried() throws Exception {
		LockStandIn lock = module.online("R3LKB000000119", LEGACY);
		long handshakes = count(lock, CmdCommand.CMD_HANDSHAKE);
		lock.failNext(CmdCommand.CMD_QUERYDATETIME, ResponseType.RESPONSETYPE_NOSESSION);
		assertThrows(RecoverableDsrRuntimeException.class, () -> core.execute("time R3LKB000000119"));
		assertTrue(count(lock, CmdCommand.CMD_HANDSHAKE) > handshakes);
		assertTrue(core.execute("time R3LKB000000119").startsWith("lock time"));
	}

	@Test
	void resetClosesTheSession() throws Exception {
		LockStandIn lock = module.online("R3LKB000000120", LEGACY);
		core.execute("reset R3LKB000000120");
		assertTrue(lock.awaitClosed(5000));
		await(() -> !core.isOnline("R3LKB000000120"), 5000);
	}

	@Test
	void killedSessionIsClosed() throws Exception {
		LockStandIn lock = module.online("R3LKB000000121", LEGACY);
		core.execute("kill R3LKB000000121");
		assertTrue(lock.awaitClosed(5000));
		assertEquals(1, count(lock, CmdCommand.CMD_KILLSESSION));
	}

	@Test
	void lockIsToldToCallBackLater() throws Exception {
		LockStandIn lock = module.online("R3LKB000000122", LEGACY);
		core.execute("callback R3LKB000000122");
		assertEquals(3, ((ConfigParameterValueByte) lock.getConfig(ConfigItem.CONFIGITEM_CALLBACKLATER)).getValue());
		assertEquals(1, count(lock, CmdCommand.CMD_KILLSESSION));
		assertTrue(lock.awaitClosed(5000));
		assertFalse(core.findDoor("R3LKB000000122").getAttribute(AccessPointAttribute.EXPECTED_ONLINE_TIME).isEmpty());
	}

	@Test
	void disconnectedDoorGoesOfflineAndAPurgedDoorIsForgotten() throws Exception {
		LockStandIn lock = module.online("R3LKB000000123", LEGACY);
		lock.close();
		await(() -> !core.isOnline("R3LKB000000123"), 5000);
		assertFalse(core.findDoor("R3LKB000000123").isConnected());
		assertThrows(DoorUnavailableCommunicationException.class, () -> core.execute("time R3LKB000000123"));
		assertEquals("door purged from the module", core.execute("purge R3LKB000000123"));
		assertEquals(0, module.jdbc.queryForObject("select count(*) from assaabloy_ipr3_s2door where ipr3_serialnumber = ?", Integer.class,
		        "R3LKB000000123"));

		LockStandIn again = module.online("R3LKB000000123", LEGACY);
		core.execute("purge R3LKB000000123");
		assertFalse(core.isOnline("R3LKB000000123"));
		assertTrue(again.awaitClosed(5000));
		assertEquals(0, module.jdbc.queryForObject("select count(*) from assaabloy_ipr3_s2door where ipr3_serialnumber = ?", Integer.class,
		        "R3LKB000000123"));
		assertThrows(DoorUnavailableCommunicationException.class, () -> core.execute("time R3LKB000000123"));
	}
}

package stub.doorcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.assaabloy.shared.dsr.exception.AccessPointDataLimitExceededException;
import com.assaabloy.shared.dsr.exception.DoorTimeoutCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorUnrecoverableErrorCommunicationException;
import com.assaabloy.shared.dsr.exception.DuplicateIdentityException;
import com.assaabloy.shared.dsr.exception.EntityException;
import com.assaabloy.shared.dsr.sargent.SargentDoorAgent;
import com.assaabloy.shared.dsr.sargent.model.UseCount;
import com.assaabloy.shared.dsr.sargent.r3.generated.TimeZoneMode;
import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import stub.lock.LockProvisioning.LockTimeZone;
import stub.lock.LockProvisioning.LockUser;
import stub.lock.LockStandIn;

/**
 * Each provisioning job of the door agent through the module the core stand-in starts and its
 * typed commands, on a lock stand-in that keeps what it is sent, then the error paths.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProvisioningJobsTest {

	/** Firmware of the lock's maker PERSONA: the communication user sits at position 2. */
	static final String LEGACY = DoorJobsTest.LEGACY;
	/** Firmware that switches access-point modes by time zone. */
	static final String CURRENT = DoorJobsTest.CURRENT;

	private ModuleOnLoopback module;
	private DoorCoreStandIn core;

	@BeforeAll
	void start() throws Exception {
		module = new ModuleOnLoopback("dsr_u_provisioning", 19300, Collections.emptyMap());
		core = module.core;
	}

	@AfterAll
	void stop() throws Exception {
		module.close();
	}

	/**
	 * A lock online, once the core has read its firmware version (which tells where its
	 * communication user sits).
	 */
	private LockStandIn online(String serialNumber, String firmwareVersion) throws Exception {
		LockStandIn lock = module.online(serialNumber, firmwareVersion);
		ModuleOnLoopback.await(() -> core.findDoor(serialNumber).getDoorFirmware() != null, 5000);
		return lock;
	}

	private Map<Integer, LockUser> users(LockStandIn lock) {
		return lock.getProvisioning().getUsers();
	}

	private Map<Integer, LockTimeZone> timeZones(LockStandIn lock) {
		return lock.getProvisioning().getTimeZones();
	}

	private List<String> stored(String table, String serial) {
		return module.jdbc.queryForList("select ipr3_id from assaabloy_ipr3_" + table + " where ipr3_doorid = ?", String.class,
		        core.findDoor(serial).getId());
	}

	private String userStatus(String serial, String userId) {
		return module.jdbc.queryForObject("select ipr3_status from assaabloy_ipr3_sargentuser where ipr3_doorid = ? and ipr3_userid = ?", String.class,
		        core.findDoor(serial).getId(), userId);
	}

	@Test
	void userIsAddedChangedAndRemoved() throws Exception {
		LockStandIn lock = online("R3LKB000000301", LEGACY);
		assertEquals("user u1 added", core.execute("adduser R3LKB000000301 u1 PROX_H_10301:1234:7"));
		assertEquals("PROX_H_10301:7:1234", users(lock).get(1).primary);
		assertEquals("SYNCHRONIZED", userStatus("R3LKB000000301", "u1"));

		core.execute("moduser R3LKB000000301 u1 PROX_H_10301:5678:7 PIN_CODE:4321");
		assertEquals("PROX_H_10301:7:5678", users(lock).get(1).primary);
		assertEquals("PIN_CODE:0:4321", users(lock).get(1).aux);

		core.execute("deluser R3LKB000000301 u1");
		assertTrue(users(lock).isEmpty());
		assertTrue(stored("sargentuser", "R3LKB000000301").isEmpty());
	}

	@Test
	void usersAreAddedInABatchAroundTheCommunicationUser() throws Exception {
		LockStandIn lock = online("R3LKB000000302", LEGACY);
		assertEquals("3 users added", core.execute("addusers R3LKB000000302 a=PIN_CODE:1111 b=PIN_CODE:2222 c=PIN_CODE:3333"));
		assertEquals(List.of(1, 3, 4), new ArrayList<>(users(lock).keySet()));
		assertEquals("integrity check passed", core.execute("integrity R3LKB000000302"));
	}

	@Test
	void magneticCardsAreAlsoWrittenAsCsCardsAsTheSettingSays() throws Exception {
		LockStandIn lock = online("R3LKB000000303", LEGACY);
		try {
			System.setProperty("dsr.custom.magnetic.reader.value", "MAG_AND_CSCARD");
			core.execute("adduser R3LKB000000303 m1 MAGNETIC_TRACK_2:5555");
			assertEquals(List.of("MAGNETIC_TRACK_2:0:5555", "CS_CARD:0:5555"), primaries(lock));
			System.setProperty("dsr.custom.magnetic.reader.value", "CSCARD");
			core.execute("addusers R3LKB000000303 m2=MAGNETIC_TRACK_2:6666 p2=PIN_CODE:7777");
			assertEquals(List.of("MAGNETIC_TRACK_2:0:5555", "CS_CARD:0:5555", "CS_CARD:0:6666", "PIN_CODE:0:7777"), primaries(lock));
			core.execute("deluser R3LKB000000303 m1");
			assertEquals(List.of("CS_CARD:0:6666", "PIN_CODE:0:7777"), primaries(lock));
		} finally {
			System.clearProperty("dsr.custom.magnetic.reader.value");
		}
	}

	private List<String> primaries(LockStandIn lock) {
		return users(lock).values().stream().map(user -> user.primary).collect(Collectors.toList());
	}

	@Test
	void schedulesBecomeTimeZonesThatSchedulesOfTheSameHoursShare() throws Exception {
		LockStandIn lock = online("R3LKB000000304", LEGACY);
		core.execute("schedule R3LKB000000304 s1 MON-FRI 08:00-17:00 SAT 09:00-12:00");
		assertEquals("TIMEZONEMODE_ACCESS days 11111 08:00-17:00", timeZones(lock).get(1).toString());
		assertEquals("TIMEZONEMODE_ACCESS days 100000 09:00-12:00", timeZones(lock).get(2).toString());
		core.execute("schedule R3LKB000000304 s2 MON-FRI 08:00-17:00");
		assertEquals(2, timeZones(lock).size());
		assertEquals("integrity check passed", core.execute("integrity R3LKB000000304"));

		core.execute("modschedule R3LKB000000304 s1 MON-FRI 07:00-19:00");
		assertEquals("08:00", timeZones(lock).get(1).start);
		assertEquals("07:00", timeZones(lock).get(2).start);
		core.execute("delschedule R3LKB000000304 s1");
		assertEquals(List.of(1), new ArrayList<>(timeZones(lock).keySet()));
		assertEquals(1, stored("timezone", "R3LKB000000304").size());
	}

	@Test
	void holidaysOfAScheduleBecomeACalendarItsTimeZonesSkip() throws Exception {
		LockStandIn lock = online("R3LKB000000305", LEGACY);
		core.execute("schedule R3LKB000000305 h1 MON-SUN 00:00-23:59 holidays 12-25,01-01");
		assertTrue(lock.getProvisioning().isCalendarDay(1, 12, 25) && lock.getProvisioning().isCalendarDay(1, 1, 1));
		assertFalse(lock.getProvisioning().isCalendarDay(1, 7, 4));
		assertEquals(1, timeZones(lock).get(1).calendar);
		assertEquals("integrity check passed", core.execute("integrity R3LKB000000305"));
		core.execute("delschedule R3LKB000000305 h1");
		assertEquals(0, lock.getProvisioning().getCalendarCount());
		assertTrue(stored("calendar", "R3LKB000000305").isEmpty());
	}

	@Test
	void authorizationsGiveTheirUsersTheirSchedulesTimeZones() throws Exception {
		LockStandIn lock = online("R3LKB000000306", LEGACY);
		core.execute("schedule R3LKB000000306 day MON-FRI 08:00-17:00");
		core.execute("schedule R3LKB000000306 night MON-FRI 20:00-23:00");
		core.execute("adduser R3LKB000000306 u1 PIN_CODE:1234");
		assertEquals(0, users(lock).get(1).timeZones);
		core.execute("auth R3LKB000000306 a1 day u1");
		assertTrue(users(lock).get(1).mayPassIn(1) && !users(lock).get(1).mayPassIn(2));
		core.execute("modauth R3LKB000000306 a1 night u1");
		assertTrue(!users(lock).get(1).mayPassIn(1) && users(lock).get(1).mayPassIn(2));
		assertThrows(EntityException.class, () -> core.execute("delschedule R3LKB000000306 night"));
		core.execute("delauth R3LKB000000306 a1");
		assertEquals(0, users(lock).get(1).timeZones);
		assertTrue(stored("authorization", "R3LKB000000306").isEmpty());
	}

	@Test
	void accessPointModeKeepsTheDoorInPassageWhileItsScheduleRuns() throws Exception {
		LockStandIn lock = online("R3LKB000000307", CURRENT);
		core.execute("schedule R3LKB000000307 open MON-FRI 09:00-11:00");
		core.execute("schedule R3LKB000000307 late MON-FRI 18:00-19:00");
		core.execute("mode R3LKB000000307 m1 open");
		assertEquals("TIMEZONEMODE_PASSAGE days 11111 09:00-11:00", timeZones(lock).get(3).toString());
		core.execute("modmode R3LKB000000307 m1 late");
		assertEquals(TimeZoneMode.TIMEZONEMODE_PASSAGE, timeZones(lock).get(3).mode);
		assertEquals("18:00", timeZones(lock).get(3).start);
		assertEquals("integrity check passed", core.execute("integrity R3LKB000000307"));
		core.execute("delmode R3LKB000000307 m1");
		assertEquals(List.of(1, 2), new ArrayList<>(timeZones(lock).keySet()));

		LockStandIn legacy = online("R3LKB000000308", LEGACY);
		core.execute("schedule R3LKB000000308 open MON-FRI 09:00-11:00");
		assertThrows(UnsupportedOperationException.class, () -> core.execute("mode R3LKB000000308 m1 open"));
		assertEquals(1, timeZones(legacy).size());
	}

	@Test
	void doorsProvisioningDataIsClearedOnTheLockAndInTheModule() throws Exception {
		LockStandIn lock = online("R3LKB000000309", CURRENT);
		core.execute("schedule R3LKB000000309 s MON-FRI 08:00-17:00 holidays 05-01");
		core.execute("adduser R3LKB000000309 u1 PIN_CODE:1234");
		core.execute("auth R3LKB000000309 a s u1");
		core.execute("mode R3LKB000000309 m s");
		assertEquals("provisioning data cleared", core.execute("clearprovisioning R3LKB000000309"));
		assertTrue(users(lock).isEmpty() && timeZones(lock).isEmpty());
		assertEquals(0, lock.getProvisioning().getCalendarCount());
		for (String table : List.of("sargentuser", "timezone", "calendar", "authorization", "accesspointmode")) {
			assertTrue(stored(table, "R3LKB000000309").isEmpty(), table);
		}
		assertEquals("integrity check passed", core.execute("integrity R3LKB000000309"));
	}

	// ---------------------------------------------------------------- error paths

	@Test
	void duplicateOrInvalidDataIsRefusedBeforeAnythingIsSent() throws Exception {
		LockStandIn lock = online("R3LKB000000310", LEGACY);
		core.execute("adduser R3LKB000000310 u1 PIN_CODE:1234");
		core.execute("schedule R3LKB000000310 s MON 08:00-09:00");
		int sent = lock.getReceived().size();
		assertThrows(DuplicateIdentityException.class, () -> core.execute("adduser R3LKB000000310 u1 PIN_CODE:9999"));
		assertThrows(DuplicateIdentityException.class, () -> core.execute("schedule R3LKB000000310 s TUE 08:00-09:00"));
		assertThrows(EntityException.class, () -> core.execute("adduser R3LKB000000310 u2"));
		assertThrows(EntityException.class, () -> core.execute("schedule R3LKB000000310 t MON 17:00-08:00"));
		assertThrows(EntityException.class, () -> core.execute("auth R3LKB000000310 a unknown u1"));
		assertThrows(EntityException.class, () -> core.execute("delauth R3LKB000000310 unknown"));
		assertEquals(sent, lock.getReceived().size());
	}

	@Test
	void fullLockTakesNoMoreUsers() throws Exception {
		LockStandIn lock = online("R3LKB000000311", LEGACY);
		core.execute("limits R3LKB000000311 USERS=3");
		core.execute("addusers R3LKB000000311 a=PIN_CODE:1 b=PIN_CODE:2");
		assertThrows(AccessPointDataLimitExceededException.class, () -> core.execute("adduser R3LKB000000311 c PIN_CODE:3"));
		assertThrows(AccessPointDataLimitExceededException.class, () -> core.execute("addusers R3LKB000000311 c=PIN_CODE:3 d=PIN_CODE:4"));
		assertEquals(2, users(lock).size());
		assertEquals(2, stored("sargentuser", "R3LKB000000311").size());
	}

	@Test
	void timeZoneTheLockRefusesLeavesNothingOfItsSchedule() throws Exception {
		LockStandIn lock = online("R3LKB000000312", LEGACY);
		core.execute("limits R3LKB000000312 TIMEZONES=1");
		assertThrows(DoorUnrecoverableErrorCommunicationException.class,
		        () -> core.execute("schedule R3LKB000000312 s MON 08:00-09:00 TUE 10:00-11:00 holidays 12-25"));
		assertTrue(timeZones(lock).isEmpty());
		assertEquals(0, lock.getProvisioning().getCalendarCount());
		assertTrue(stored("timezone", "R3LKB000000312").isEmpty() && stored("calendar", "R3LKB000000312").isEmpty());
		core.execute("schedule R3LKB000000312 s MON 08:00-09:00");
		assertEquals(List.of(1), new ArrayList<>(timeZones(lock).keySet()));
	}

	@Test
	void userTheLockDoesNotTakeGivesItsPositionBack() throws Exception {
		LockStandIn lock = online("R3LKB000000313", LEGACY);
		lock.setAnswering(false);
		assertThrows(DoorTimeoutCommunicationException.class, () -> core.execute("adduser R3LKB000000313 u1 PIN_CODE:1234"));
		assertTrue(stored("sargentuser", "R3LKB000000313").isEmpty());
		lock.setAnswering(true);
		core.execute("adduser R3LKB000000313 u2 PIN_CODE:5678");
		assertEquals("PIN_CODE:0:5678", users(lock).get(1).primary);
	}

	@Test
	void usersWithNoPassesLeftAreCountedOnTheirOwnDoorOnly() throws Exception {
		online("R3LKB000000314", LEGACY);
		online("R3LKB000000315", LEGACY);
		core.execute("adduser R3LKB000000314 u9 PIN_CODE:1");
		core.execute("adduser R3LKB000000315 u9 PIN_CODE:1");
		String door = core.findDoor("R3LKB000000315").getId();
		SargentDataModelRepository repository = core.run(c -> ((SargentDoorAgent) c.agent(door)).getSargentDataModelRepository());
		UseCount useCount = new UseCount();
		useCount.setDoorId(door);
		useCount.setUserId("u9");
		useCount.setValue(0);
		repository.saveUseCount(useCount);
		assertEquals(1, repository.getUsersCountAccordingToUseCountValue(door, 0));
	}
}

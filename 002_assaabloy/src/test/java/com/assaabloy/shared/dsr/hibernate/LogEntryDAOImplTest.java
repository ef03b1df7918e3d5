/*
 * Tests the log-entry DAO on a shared database and context, using both the DAO and a JdbcTemplate
 * on the same database for setup and checks. Entries are built with an origin door, a code and an
 * age relative to now, then saved with saveLogs, which assigns the log ids the tests read back.
 * Log-data rows are attached by those ids so deletion can be checked for removing data together
 * with its entries. The tests cover read tracking, date queries, the count, keep, fetch and delete
 * steps of retention, battery voltage history and search, config and email tables, and paged
 * activity search.
 */
package com.assaabloy.shared.dsr.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.assaabloy.shared.dsr.TestDatabase;
import com.assaabloy.shared.dsr.dao.LogEntryDAO;
import com.assaabloy.shared.dsr.model.internal.Battery;
import com.assaabloy.shared.dsr.model.internal.log.BatteryDto;
import com.assaabloy.shared.dsr.model.internal.log.BatteryInternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.InternalSearchBean;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogFamily;
import com.assaabloy.shared.dsr.model.internal.log.LogOriginType;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class LogEntryDAOImplTest {

	/**
	 * One hour in milliseconds; the ages and windows below are multiples or fractions of it.
	 */
	private static final long HOUR = 3600000L;

	private static TestDatabase database;
	private static ClassPathXmlApplicationContext context;
	private static LogEntryDAO dao;
	/**
	 * Plain JDBC on the same database, for rows the DAO does not write and for counting rows
	 * directly.
	 */
	private static JdbcTemplate jdbc;

	@BeforeAll
	static void start() {
		database = TestDatabase.create("logs");
		context = database.start();
		dao = context.getBean(LogEntryDAO.class);
		jdbc = database.jdbc();
	}

	@AfterAll
	static void stop() {
		context.close();
		database.close();
	}

	/**
	 * The timestamp is now minus ageMillis, so a larger age means an older entry; every entry gets
	 * origin type DOOR and family ACCESS.
	 */
	private static LogEntry entry(String origin, LogCode code, long ageMillis, boolean read) {
		LogEntry entry = new LogEntry();
		entry.getOrigin().setOriginId(origin);
		entry.getOrigin().setLogOriginType(LogOriginType.DOOR);
		entry.setCode(code);
		entry.setFamily(LogFamily.ACCESS);
		Calendar time = new GregorianCalendar();
		time.setTimeInMillis(System.currentTimeMillis() - ageMillis);
		entry.setTimeStamp(time);
		entry.setRead(read);
		return entry;
	}

	private static List<LogCode> codes(List<LogEntry> entries) {
		return entries.stream().map(LogEntry::getCode).collect(Collectors.toList());
	}

	/**
	 * Uses the log id that saveLogs assigned, so it must be called after the entry is saved.
	 */
	private static void addData(LogEntry entry) {
		jdbc.update("insert into assaabloy_core_logdata (dsr_logentryid, dsr_name) values (?, 'n')", entry.getLogId());
	}

	private static int dataRows(LogEntry entry) {
		return jdbc.queryForObject("select count(*) from assaabloy_core_logdata where dsr_logentryid = ?", Integer.class, entry.getLogId());
	}

	@Test
	void savedLogsAreReadByDoorAndDateAndOneCommunicationErrorAnHourIsKept() {
		// The two COMMUNICATION_ERROR entries are 30 minutes apart. Saving the newer one leaves
		// the door with only two entries, and the last saved date is still 30 minutes ago, so the
		// older error is the one kept.
		dao.saveLogs(Arrays.asList(entry("door-s", LogCode.ACCESS_DENIED, 2 * HOUR, false),
				entry("door-s", LogCode.COMMUNICATION_ERROR, HOUR / 2, false)));
		dao.saveLogs(Arrays.asList(entry("door-s", LogCode.COMMUNICATION_ERROR, 0, false)));

		assertEquals(Arrays.asList(LogCode.ACCESS_DENIED, LogCode.COMMUNICATION_ERROR), codes(dao.getAllUnreadLogsForDoor("door-s")));
		assertEquals(2, dao.getAllLogsForDoor("door-s").size());
		Date now = new Date();
		// Only the error from 30 minutes ago falls in the last hour; the entry from 2 hours ago
		// lies outside it.
		assertEquals(Arrays.asList(LogCode.COMMUNICATION_ERROR),
				codes(dao.getLogsByDateForDoor("door-s", new Date(now.getTime() - HOUR), now)));
		assertEquals(2, dao.getLogsByDate(new Date(now.getTime() - 3 * HOUR), now).stream()
				.filter(e -> "door-s".equals(e.getOrigin().getOriginId())).count());
		// The last saved date is the kept error's time, checked to within one minute.
		assertEquals(now.getTime() - HOUR / 2, dao.getLastSavedDate("door-s").getTime(), 60000);

		dao.markLogsAsRead(dao.getAllUnreadLogsForDoor("door-s"));
		assertTrue(dao.getAllUnreadLogsForDoor("door-s").isEmpty());
		assertTrue(dao.getAllUnreadLogs().stream().noneMatch(e -> "door-s".equals(e.getOrigin().getOriginId())));
	}

	@Test
	void retentionDeletesTheOldestReadEntriesWithTheirDataButKeepsTheLastBatteryReplacement() {
		// Clears all entries so that counts and "oldest" refer only to the four entries saved
		// here.
		jdbc.update("delete from assaabloy_core_logentry");
		LogEntry oldReplacement = entry("door-r", LogCode.BATTERY_REPLACED, 5 * HOUR, true);
		LogEntry newReplacement = entry("door-r", LogCode.BATTERY_REPLACED, 4 * HOUR, true);
		LogEntry access = entry("door-r", LogCode.ACCESS_DENIED, 3 * HOUR, true);
		LogEntry unread = entry("door-r", LogCode.ACCESS_DENIED, 2 * HOUR, false);
		dao.saveLogs(Arrays.asList(oldReplacement, newReplacement, access, unread));
		for (LogEntry entry : Arrays.asList(oldReplacement, newReplacement, access, unread)) {
			addData(entry);
		}

		// With an argument of 1, the DAO reports 2 of the four entries as due for deletion.
		assertEquals(2, dao.getNumberOfLogEntriesToBeDeleted(1));
		// Only the newer of the two BATTERY_REPLACED entries is kept.
		List<Long> keep = dao.fetchBatteryReplacementEventRetentionLogId();
		assertEquals(Arrays.asList(newReplacement.getLogId()), keep);
		// The three oldest entries come back oldest first: the two replacements, then the access
		// entry.
		List<LogEntry> oldest = dao.getLogEntries(3);
		assertEquals(Arrays.asList(oldReplacement.getLogId(), newReplacement.getLogId(), access.getLogId()),
				oldest.stream().map(LogEntry::getLogId).collect(Collectors.toList()));

		// Of those three, the kept replacement is skipped, so 2 entries are deleted. Their data
		// rows go with them, while the kept entry and the unread one keep theirs.
		assertEquals(2, dao.deleteLogEntries(oldest, keep));
		assertEquals(Arrays.asList(newReplacement.getLogId(), unread.getLogId()),
				dao.getAllLogsForDoor("door-r").stream().map(LogEntry::getLogId).sorted().collect(Collectors.toList()));
		assertEquals(0, dataRows(oldReplacement) + dataRows(access));
		assertEquals(2, dataRows(newReplacement) + dataRows(unread));
		// Running again on the new oldest entries, the kept replacement and the unread entry,
		// deletes nothing.
		assertEquals(0, dao.deleteLogEntries(dao.getLogEntries(3), keep));
	}

	@Test
	void communicationEntriesOfOneDoorAreDeletedWithOnlyTheirOwnData() {
		LogEntry communication = entry("door-c", LogCode.COMMUNICATION_START, HOUR, false);
		LogEntry access = entry("door-c", LogCode.ACCESS_DENIED, HOUR, false);
		LogEntry otherDoor = entry("door-x", LogCode.COMMUNICATION_START, HOUR, false);
		dao.saveLogs(Arrays.asList(communication, access, otherDoor));
		for (LogEntry entry : Arrays.asList(communication, access, otherDoor)) {
			addData(entry);
		}

		// Marks every door-c entry except the communication one as read.
		dao.markNonCommunicationLogsAsRead("door-c");
		assertEquals(Arrays.asList(LogCode.COMMUNICATION_START), codes(dao.getAllUnreadLogsForDoor("door-c")));
		// Deletes one entry, door-c's COMMUNICATION_START. door-c's access entry, door-x's
		// communication entry and their data rows remain.
		assertEquals(1, dao.deleteCommunicationLogEntries("door-c"));

		assertEquals(Arrays.asList(LogCode.ACCESS_DENIED), codes(dao.getAllLogsForDoor("door-c")));
		assertEquals(0, dataRows(communication));
		assertEquals(1, dataRows(access));
		assertEquals(1, dataRows(otherDoor));
	}

	@Test
	void batteryLevelsAreListedPerLockAndSearchedOverBatteryDoors() {
		// Only lock-1 gets the door type; lock-2 and lock-3 differ only in serial number.
		jdbc.update("insert into assaabloy_core_accesspoint (dsr_id, dsr_serialnumber, dsr_doortypeid) values ('lock-1', 'S1', '10DB8041-403D-45AA-BD6E-ADD3CC9DE58A')");
		jdbc.update("insert into assaabloy_core_accesspoint (dsr_id, dsr_serialnumber) values ('lock-2', '00000000000000B1')");
		jdbc.update("insert into assaabloy_core_accesspoint (dsr_id, dsr_serialnumber) values ('lock-3', '00000000000000P1')");
		long now = System.currentTimeMillis();
		// Each lock gets readings 1, 2 and 3 hours ago with voltages 6.0 minus hours/10, that is
		// "5.9", "5.8" and "5.7", stored as strings.
		for (int hours = 1; hours <= 3; hours++) {
			for (String lock : Arrays.asList("lock-1", "lock-2", "lock-3")) {
				jdbc.update("insert into assaabloy_core_accesspoint_batterylevel values (?, ?, ?)", lock,
						new Timestamp(now - hours * HOUR), String.valueOf(6.0 - hours / 10.0));
			}
		}
		// A replacement 2.5 hours ago becomes lock-1's latest replaced time; lock-2 has no
		// replacement and gets null.
		dao.saveLogs(Arrays.asList(entry("lock-1", LogCode.BATTERY_REPLACED, 5 * HOUR / 2, true)));
		GregorianCalendar replaced = dao.getLatestBatteryTimestampForBatteryReplaced("lock-1");
		assertEquals(now - 5 * HOUR / 2, replaced.getTimeInMillis(), 1000);
		assertNull(dao.getLatestBatteryTimestampForBatteryReplaced("lock-2"));

		// With the replacement time given, only the readings after it count: the 1-hour (5.9) and
		// 2-hour (5.8) ones, newest first, although up to 5 were allowed.
		List<BatteryDto> latest = dao.getBatteryLogs("lock-1", 5, "desc", replaced);
		assertEquals(Arrays.asList("5.9", "5.8"), latest.stream().map(BatteryDto::getDsr_voltage).collect(Collectors.toList()));
		// With no replacement time and ascending order, a limit of one returns the oldest reading,
		// 5.7.
		assertEquals(Arrays.asList("5.7"), dao.getBatteryLogs("lock-1", 1, "asc", null).stream()
				.map(BatteryDto::getDsr_voltage).collect(Collectors.toList()));

		// Search over all battery end points for the last 10 hours, newest first, two results per
		// page.
		BatteryInternalSearchBean search = new BatteryInternalSearchBean();
		search.setAllBatteryEndPointSelected(true);
		search.setStartDate(new Date(now - 10 * HOUR));
		search.setEndDate(new Date(now));
		search.setSortBy("log_timestamp");
		search.setSortOrder("desc");
		search.setMaxResult(2);
		dao.getBatteryBySearchContext(search);
		// The total is 6, three readings each for lock-1 and lock-2, and lock-3 is excluded. The
		// page holds 2 rows, led by a 5.9 reading.
		assertEquals(6, search.getTotalRecordsCount());
		List<Battery> page = search.getPaginatedResultList();
		assertEquals(2, page.size());
		assertEquals("5.9", page.get(0).getVoltage());
		assertTrue(page.stream().noneMatch(battery -> battery.getLock_id().equals("lock-3")));

		// Switching to an explicit serial-number list finds lock-2's three readings, even with a
		// max result of 0 and no sort column.
		search.setAllBatteryEndPointSelected(false);
		search.setSearchList(Arrays.asList("00000000000000B1"));
		search.setMaxResult(0);
		search.setSortBy(null);
		dao.getBatteryBySearchContext(search);
		assertEquals(3, search.getTotalRecordsCount());
		assertEquals(Collections.singleton("lock-2"), search.getPaginatedResultList().stream().map(Battery::getLock_id).collect(Collectors.toSet()));
	}

	@Test
	void configParametersAndEmailConfigurationAreReadFromTheirTables() {
		// Seeds two parameters; setConfigProperty then changes battery.low from 4.8 to 4.9.
		jdbc.update("insert into assaabloy_core_config_paramater values ('battery.low', '4.8'), ('battery.critical', '4.5')");
		dao.setConfigProperty("battery.low", "4.9");
		assertEquals("4.9", dao.getConfigProperty("battery.low"));
		long before = System.currentTimeMillis();
		assertTrue(Long.parseLong((String) dao.getConfigProperty("no.such.key")) >= before);
		// Each row holds the value first and the key second, hence row[1] + "=" + row[0]. The
		// unknown key "other" produces no row.
		assertEquals(Arrays.asList("battery.critical=4.5", "battery.low=4.9"),
				dao.getBatteryParameter(Arrays.asList("battery.low", "battery.critical", "other")).stream()
						.map(row -> row[1] + "=" + row[0]).sorted().collect(Collectors.toList()));

		jdbc.update("insert into assaabloy_core_email_configuration values ('from@example.org', 'cc@example.org', 'to@example.org', 'secret', 'mail.example.org', '25', 'PLAIN', 'true')");
		// The email configuration row comes back as an Object array in column order.
		List<Object[]> email = dao.getEmailConfiguration();
		assertEquals(Arrays.asList("from@example.org", "cc@example.org", "to@example.org", "secret", "mail.example.org", "25", "PLAIN", "true"),
				Arrays.asList(email.get(0)));
	}

	@Test
	void activityIsSearchedByAccessPointOrCardholderAndPaged() {
		// Three read entries, with only the middle one given a user id.
		List<LogEntry> entries = Arrays.asList(entry("door-a1", LogCode.ACCESS_DENIED, 3 * HOUR, true),
				entry("door-a1", LogCode.ACCESS_GRANTED_ONE_TIME_USER, 2 * HOUR, true),
				entry("door-a2", LogCode.ACCESS_DENIED, HOUR, true));
		entries.get(1).setUserId("user-7");
		dao.saveLogs(entries);

		InternalSearchBean search = new InternalSearchBean();
		search.setActivityType("accesspoint");
		search.setSearchList(Arrays.asList("door-a1", "door-a2"));
		search.setAuditEventList(Arrays.asList(LogCode.ACCESS_DENIED));
		search.setSortOrder("desc");
		search.setMaxResult(1);
		// The access-point search over both doors for ACCESS_DENIED matches 2 entries. With one
		// result per page in descending order, the page holds door-a2's entry, the newest at 1
		// hour old.
		dao.getActivity(search);
		assertEquals(2, search.getTotalRecordsCount());
		assertEquals("door-a2", search.getPaginatedResultList().get(0).getOrigin().getOriginId());

		search.setActivityType("CARDHOLDER");
		search.setSearchList(Arrays.asList("user-7"));
		search.setAuditEventList(null);
		// The cardholder search by user id, with the event filter cleared, matches only the
		// one-time-user entry.
		dao.getActivity(search);
		assertEquals(1, search.getTotalRecordsCount());
		assertEquals(LogCode.ACCESS_GRANTED_ONE_TIME_USER, search.getPaginatedResultList().get(0).getCode());
	}
}

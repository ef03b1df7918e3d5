/*
 * Tests the door DAO on one database and context, opened before the class's tests and closed after
 * them. Doors are built by the door helper, stored with registerBulkDoors and read back through
 * status, type, IP address, serial number and housekeeping queries. Raw JDBC inserts add rows to
 * related per-door tables so the test can check that unregistering removes them too. A queue
 * message from CommandQueueMessageDAOImplTest is used to check bulk provisioning. Some assertions
 * filter ids by prefix because the tests add doors to the same shared database.
 */
package com.assaabloy.shared.dsr.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.assaabloy.shared.dsr.TestDatabase;
import com.assaabloy.shared.dsr.dao.DoorDAO;
import com.assaabloy.shared.dsr.dao.IdNotFoundDAOException;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class DoorDAOImplTest {

	/**
	 * The door type id given to every door the helper builds; also used to query doors by type.
	 */
	private static final String BATTERY_TYPE = "10DB8041-403D-45AA-BD6E-ADD3CC9DE58A";

	private static TestDatabase database;
	private static ClassPathXmlApplicationContext context;
	private static DoorDAO dao;

	@BeforeAll
	static void start() {
		database = TestDatabase.create("doors");
		context = database.start();
		dao = context.getBean(DoorDAO.class);
	}

	@AfterAll
	static void stop() {
		context.close();
		database.close();
	}

	private static Door door(String id, boolean confirmed, SynchronizationStatus status, int hoursSinceHouseKeeping) {
		Door door = new Door();
		door.setId(id);
		door.setSerialNumber("SN-" + id);
		door.setIpAddress("10.0.0." + id.length());
		door.setConfirmed(confirmed);
		door.setConnected(true);
		door.setSynchStatus(status);
		Calendar time = new GregorianCalendar();
		time.add(Calendar.HOUR, -hoursSinceHouseKeeping);
		door.setTimeOfLastHouseKeeping(time);
		DoorType type = new DoorType();
		type.setDoorTypeId(BATTERY_TYPE);
		door.setDoorType(type);
		return door;
	}

	@Test
	void registeredDoorsAreFoundByStatusTypeAndHouseKeepingDue() {
		dao.registerBulkDoors(Arrays.asList(door("d1", true, SynchronizationStatus.SYNCHRONIZED, 5),
				door("d2", true, SynchronizationStatus.SYNCHRONIZED, 9), door("d3", true, SynchronizationStatus.OUT_OF_SYNC, 9),
				door("d4", false, SynchronizationStatus.DISABLED, 9), door("d55", true, SynchronizationStatus.SYNCHRONIZED, 0)),
				Collections.<Door>emptyList());

		// With a 3-hour interval, d1 (5 hours) and d2 (9 hours) are due and d55 (0 hours) is not;
		// d3 and d4 are left out although they are 9 hours old. d2, the longer overdue, comes
		// first, and a limit of 1 keeps only d2.
		assertEquals(Arrays.asList("d2", "d1"), dao.getAccessPointsTriggeredForHouseKeeping(3 * 3600000L, 10));
		assertEquals(Arrays.asList("d2"), dao.getAccessPointsTriggeredForHouseKeeping(3 * 3600000L, 1));
		assertEquals(SynchronizationStatus.OUT_OF_SYNC, dao.getSyncStatus("d3"));
		assertEquals(BATTERY_TYPE, dao.getDoorTypeByDoorId("d3").getDoorTypeId());
		// d4 is the only d door registered as disabled and the only one registered as unconfirmed,
		// and both queries return just d4.
		assertEquals(Arrays.asList("d4"), dao.getDisabledDoorIds());
		assertEquals(Arrays.asList("d4"), onlyD(dao.getDoorIdList(false)));
		// Confirmed doors of this type include d3 whatever its sync status. The results are
		// compared as sets because their order is not checked.
		assertEquals(new HashSet<>(Arrays.asList("d1", "d2", "d3", "d55")), new HashSet<>(onlyD(dao.getConfirmedDoorIdsByDoorType(BATTERY_TYPE))));
		// Only d55 has a three-character id, so it alone has the address ending in 3.
		assertEquals("d55", dao.getDoorByIpAddress("10.0.0.3").getId());
		// Lookup by a named door property returns a map keyed by that property's value.
		assertEquals("d1", dao.getDoorMapByDoorParam("serialNumber", Arrays.asList("SN-d1")).get("SN-d1").getId());
		assertEquals("d2", dao.getDoorMapByDoorParam("id", Arrays.asList("d2")).get("d2").getId());
		assertEquals("d2", dao.getSerialNumberAndDoorId().get("SN-d2"));
		// Unlike the confirmed-only query, allOfType also includes the unconfirmed d4.
		assertEquals(new HashSet<>(Arrays.asList("d1", "d2", "d3", "d4", "d55")), new HashSet<>(onlyD(
				dao.allOfType(dao.getDoorTypeByDoorId("d1")).stream().map(Door::getId).collect(Collectors.toList()))));
	}

	/**
	 * Keeps ids starting with "d", dropping the doors that other tests in this class add to the
	 * shared database.
	 */
	private static List<String> onlyD(List<String> ids) {
		return ids.stream().filter(id -> id.startsWith("d")).collect(Collectors.toList());
	}

	@Test
	void unknownDoorIsAnError() {
		// Status and type lookups throw IdNotFoundDAOException for an unknown id, but an unknown
		// IP address gives null.
		assertThrows(IdNotFoundDAOException.class, () -> dao.getSyncStatus("no-such-door"));
		assertThrows(IdNotFoundDAOException.class, () -> dao.getDoorTypeByDoorId("no-such-door"));
		assertNull(dao.getDoorByIpAddress("192.0.2.1"));
	}

	@Test
	void importedDoorsUpdateOnlyTheirColumnsAndProvisioningCommandsAreQueued() {
		dao.registerBulkDoors(Arrays.asList(door("i1", false, SynchronizationStatus.OUT_OF_SYNC_COMM, 1)), Collections.<Door>emptyList());
		// Through the imported-door view, changing the serial number and saving updates that
		// column, while the stored sync status stays OUT_OF_SYNC_COMM.
		List<ImportedDoor> imported = dao.getConfirmImportedDoorByIds(Arrays.asList("i1"));
		imported.get(0).setSerialNumber("SN-new");
		dao.updateImportedDoors(imported);
		Door stored = dao.getConfirmDoorByIds(Arrays.asList("i1")).get(0);
		assertEquals("SN-new", stored.getSerialNumber());
		assertEquals(SynchronizationStatus.OUT_OF_SYNC_COMM, stored.getSynchStatus());

		CommandQueueMessage message = CommandQueueMessageDAOImplTest.message("i1", CommandType.REMOVE_USER, Phase.NORMAL, false, "p");
		// The message index is set explicitly before the bulk insert, and the row is then counted
		// for i1 in the queue table with raw SQL.
		message.setMessageIndex(900000);
		dao.addBulkProvisioningCommands(Arrays.asList(message));
		assertEquals(1, database.jdbc().queryForObject("select count(*) from assaabloy_core_command_queue_message where dsr_accesspointid = 'i1'", Integer.class));
	}

	@Test
	void unregisterRemovesConfirmedDoorsWithTheirRowsAndKeepsTheOthers() {
		dao.registerBulkDoors(Arrays.asList(door("u1", true, SynchronizationStatus.SYNCHRONIZED, 1),
				door("u2", false, SynchronizationStatus.SYNCHRONIZED, 1)), Collections.<Door>emptyList());
		JdbcTemplate jdbc = database.jdbc();
		// Both doors get one row in each of three per-door tables; only u2 gets a radio
		// certificate update row.
		for (String id : Arrays.asList("u1", "u2")) {
			jdbc.update("insert into assaabloy_core_accesspoint_doorattributes (dsr_id, dsr_attribute) values (?, 'FIRMWARE_VERSION')", id);
			jdbc.update("insert into assaabloy_core_accesspointconfigitems (dsr_accesspoint_id, dsr_name) values (?, 'x')", id);
			jdbc.update("insert into assaabloy_core_accesspointsystemconfig (dsr_accesspoint_id, dsr_name) values (?, 'x')", id);
		}
		jdbc.update("insert into assaabloy_core_radiocertificateupdate (dsr_id, dsr_accesspointid) values ('r1', 'u2')");

		// Only the confirmed u1 is removed with its rows; u2, which is unconfirmed, stays.
		dao.unregisterAllConfirmedDoor();

		assertEquals(Arrays.asList("u2"), dao.getDoorIdList(false).stream().filter(id -> id.startsWith("u")).collect(Collectors.toList()));
		// No confirmed door is left in the database, including any registered by other tests in
		// this class.
		assertEquals(0, jdbc.queryForObject("select count(*) from assaabloy_core_accesspoint where dsr_confirmed", Integer.class));
		// Each entry has the form "table where id column". The text after "where " gives the
		// column to select, and the like pattern limits the result to u doors, so each table must
		// hold only u2.
		for (String table : Arrays.asList("accesspoint_doorattributes where dsr_id", "accesspointconfigitems where dsr_accesspoint_id",
				"accesspointsystemconfig where dsr_accesspoint_id")) {
			assertEquals(Arrays.asList("u2"), jdbc.queryForList("select " + table.substring(table.indexOf("where ") + 6)
					+ " from assaabloy_core_" + table + " like 'u%'", String.class));
		}
		// The radio certificate row is gone, even though it pointed at u2, which stayed.
		assertEquals(0, jdbc.queryForObject("select count(*) from assaabloy_core_radiocertificateupdate", Integer.class));
	}
}

/*
 * Tests the command-queue DAO on one database and Spring context, opened once before the class's
 * tests and closed after them. Messages are built with the message helper, saved through the DAO
 * and read back by access point, command type and phase. The checks cover serving order, purging,
 * retry counting, phase changes, duplicate detection and the readiness query. Because every test
 * shares the database, each test uses its own access point ids so that rows from other tests do
 * not change its results.
 */
package com.assaabloy.shared.dsr.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.assaabloy.shared.dsr.TestDatabase;
import com.assaabloy.shared.dsr.dao.CommandQueueMessageDAO;
import com.assaabloy.shared.dsr.dao.DAOException;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class CommandQueueMessageDAOImplTest {

	/**
	 * Shared by all tests; set in start and released in stop.
	 */
	private static TestDatabase database;
	private static ClassPathXmlApplicationContext context;
	private static CommandQueueMessageDAO dao;

	/**
	 * The context is started on a fresh database to obtain the DAO bean; stop closes the context
	 * before the database it runs on.
	 */
	@BeforeAll
	static void start() {
		database = TestDatabase.create("queue");
		context = database.start();
		dao = context.getBean(CommandQueueMessageDAO.class);
	}

	@AfterAll
	static void stop() {
		context.close();
		database.close();
	}

	/**
	 * Package-visible so that DoorDAOImplTest builds queue messages the same way. Index, retry
	 * count and housekeeping flag keep whatever defaults the message has.
	 */
	static CommandQueueMessage message(String accessPointId, CommandType type, Phase phase, boolean ota, String text) {
		CommandQueueMessage message = new CommandQueueMessage();
		message.setAccessPointId(accessPointId);
		message.setCommandType(type);
		message.setPhase(phase);
		message.setOta(ota);
		message.setMessage(text);
		return message;
	}

	private static List<String> texts(List<CommandQueueMessage> messages) {
		return messages.stream().map(CommandQueueMessage::getMessage).collect(Collectors.toList());
	}

	@Test
	void queueIsServedByPhaseThenIndexAndPurgesKeepOtaMessages() {
		dao.saveMessages(Arrays.asList(message("ap-1", CommandType.REMOVE_USER, Phase.NORMAL, false, "a"),
				message("ap-1", CommandType.FETCH_DOOR_ACCESS_LOCK, Phase.EMERGENCY, false, "b"),
				message("ap-1", CommandType.FETCH_DOOR_ACCESS_LOCK, Phase.NORMAL, true, "c"),
				message("ap-2", CommandType.REMOVE_USER, Phase.NORMAL, false, "d")));

		// b is served first although it was saved second, because it is EMERGENCY and phase ranks
		// above save order.
		assertEquals("b", dao.getNextQueueMessage("ap-1").getMessage());
		// Within the NORMAL phase, a comes before c because it was saved earlier and got the lower
		// index; d belongs to ap-2 and is excluded.
		assertEquals(Arrays.asList("b", "a", "c"), texts(dao.getNextQueueMessage("ap-1", 10)));
		// Filtering by type with a limit of one leaves only the EMERGENCY fetch command.
		assertEquals(Arrays.asList("b"), texts(dao.getNextQueueMessage(CommandType.FETCH_DOOR_ACCESS_LOCK, "ap-1", 1)));
		assertTrue(dao.hasMessages("ap-1", false));

		// The per-access-point purge removes a and b but keeps c, the only OTA message, and leaves
		// ap-2's d untouched.
		assertTrue(dao.purgeQueueMessages("ap-1"));
		assertEquals(Arrays.asList("c"), texts(dao.getNextQueueMessage("ap-1", 10)));
		assertEquals(Arrays.asList("d"), texts(dao.getNextQueueMessage("ap-2", 10)));
		// Purging by command type does remove the OTA message, so ap-1 ends empty and the next
		// lookup returns null.
		assertTrue(dao.purgeQueueMessageForAccesspoint("ap-1", CommandType.FETCH_DOOR_ACCESS_LOCK));
		assertNull(dao.getNextQueueMessage("ap-1"));
	}

	@Test
	void retriesPhasesAndLookupsActOnTheStoredMessages() {
		CommandQueueMessage first = message("ap-3", CommandType.REMOVE_USER, Phase.NORMAL, false, "e");
		CommandQueueMessage second = message("ap-3", CommandType.FETCH_DOOR_ACCESS_LOCK, Phase.NORMAL, false, "f");
		second.setHouseKeeping(true);
		dao.saveMessages(Arrays.asList(first, second));
		// saveMessages gives consecutive indexes in list order, and getMessageIndex reports the
		// next free one.
		assertEquals(first.getMessageIndex() + 1, second.getMessageIndex());
		assertEquals(second.getMessageIndex() + 1, dao.getMessageIndex());

		// The retry count of e goes from 0 to 1. Moving ap-3's REMOVE_USER commands to EMERGENCY
		// puts e ahead of f, which was saved after it.
		dao.updateRetryCount(first.getMessageIndex());
		dao.changePhase("ap-3", CommandType.REMOVE_USER, Phase.EMERGENCY);
		CommandQueueMessage next = dao.getNextQueueMessage("ap-3");
		assertEquals("e", next.getMessage());
		assertEquals(1, next.getRetryCount());
		// The existence check also matches on phase: after the change, the same type is no longer
		// found under NORMAL.
		assertTrue(dao.isAlreadyCommandExists("ap-3", Collections.singletonList(CommandType.REMOVE_USER), Phase.EMERGENCY, null));
		assertFalse(dao.isAlreadyCommandExists("ap-3", Collections.singletonList(CommandType.REMOVE_USER), Phase.NORMAL, null));
		// True because f was flagged for housekeeping before it was saved.
		assertTrue(dao.isAccessPointScheduledForHouseKeeping("ap-3"));

		// Removing f by its phase and e by its index leaves ap-3 with no messages.
		dao.purgeQueueMessagesWithPhase("ap-3", Phase.NORMAL);
		dao.removeMessage(first.getMessageIndex());
		assertFalse(dao.hasMessages("ap-3", true));
	}

	@Test
	void emergencyMessagesAreUpdatedInPlaceAndTwoOfThemAreAnError() {
		// The NORMAL message in this batch is never kept, and the second call replaces the stored
		// EMERGENCY text instead of adding a row, so only "new" is left.
		dao.saveorUpdateMessages(Arrays.asList(message("ap-4", CommandType.REMOVE_USER, Phase.EMERGENCY, false, "old"),
				message("ap-4", CommandType.REMOVE_USER, Phase.NORMAL, false, "skipped")));
		dao.saveorUpdateMessages(Arrays.asList(message("ap-4", CommandType.REMOVE_USER, Phase.EMERGENCY, false, "new")));
		assertEquals(Arrays.asList("new"), texts(dao.getNextQueueMessage("ap-4", 10)));

		// A plain save adds a second EMERGENCY row, and getQueueMessage must throw DAOException
		// when it finds two. It needs a current session, so it runs inside a TransactionTemplate
		// built on the context's transaction manager.
		dao.saveMessages(Arrays.asList(message("ap-4", CommandType.REMOVE_USER, Phase.EMERGENCY, false, "second")));
		SessionFactory sessionFactory = context.getBean("storageSessionFactory", SessionFactory.class);
		TransactionTemplate transaction = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
		assertThrows(DAOException.class, () -> transaction.execute(
				status -> dao.getQueueMessage("ap-4", Phase.EMERGENCY, sessionFactory.getCurrentSession())));
	}

	@Test
	void readyAccessPointsAreDisconnectedBatteryDoorsWithTheCommandAndNoUserRemoval() {
		JdbcTemplate jdbc = database.jdbc();
		// Three doors of the same type; only door-c is marked connected.
		for (String door : Arrays.asList("door-a", "door-b", "door-c")) {
			jdbc.update("insert into assaabloy_core_accesspoint (dsr_id, dsr_connected, dsr_doortypeid) values (?, ?, '10DB8041-403D-45AA-BD6E-ADD3CC9DE58A')",
					door, door.equals("door-c"));
		}
		dao.saveMessages(Arrays.asList(message("door-a", CommandType.FETCH_DOOR_ACCESS_LOCK, Phase.NORMAL, false, "g"),
				message("door-b", CommandType.FETCH_DOOR_ACCESS_LOCK, Phase.NORMAL, false, "h"),
				message("door-b", CommandType.REMOVE_USER, Phase.NORMAL, false, "i"),
				message("door-c", CommandType.FETCH_DOOR_ACCESS_LOCK, Phase.NORMAL, false, "j")));

		// Only door-a qualifies: door-b also has a REMOVE_USER queued, and door-c is connected.
		assertEquals(Arrays.asList("door-a"), dao.getReadyAccessPoints(CommandType.FETCH_DOOR_ACCESS_LOCK, null));

		// With these arguments the listed type survives: door-b keeps i, its REMOVE_USER message,
		// and loses h.
		assertTrue(dao.purgeQueueMessagesForSomeCommands(null, Arrays.asList(CommandType.REMOVE_USER), true));
		assertEquals(Arrays.asList("i"), texts(dao.getNextQueueMessage("door-b", 10)));
		// The purge without arguments then clears door-b completely.
		assertTrue(dao.purgeQueueMessages());
		assertFalse(dao.hasMessages("door-b", true));
	}
}

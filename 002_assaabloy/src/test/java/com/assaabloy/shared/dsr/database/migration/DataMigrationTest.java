/*
 * Exercises the DataMigration command-line tool from end to end against two throwaway databases
 * made by TestDatabase. The source is prepared by starting and closing a context, filled with rows
 * over JDBC, and then copied by running the tool with source and destination connection arguments.
 * The first test compares every listed table row for row and checks both version tables. It then
 * boots the service on the destination to confirm that new ids continue after the copied ones. The
 * second test checks exit codes and messages for an empty password, a wrong source password and a
 * destination that already holds data.
 */
package com.assaabloy.shared.dsr.database.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.assaabloy.shared.dsr.TestDatabase;
import com.assaabloy.shared.dsr.dao.LogEntryDAO;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class DataMigrationTest {

	/**
	 * Tables compared after the copy; each is read ordered by its first column, so row order in
	 * the two databases cannot break the equality check.
	 */
	private static final List<String> TABLES = Arrays.asList("assaabloy_core_accesspoint", "assaabloy_core_logentry",
			"assaabloy_core_logdata", "assaabloy_core_command_queue_message", "assaabloy_core_usercredential", "assaabloy_ipr3_sargentuser");

	/**
	 * Uses the standard test credentials for the source and the given password for the
	 * destination. Element 0 of the result is the exit code as a string and element 1 is the
	 * tool's output, as the assertions below read them.
	 */
	private static String[] migrate(TestDatabase source, TestDatabase destination, String password) throws Exception {
		return TestDatabase.runTool(DataMigration.class, source.url, TestDatabase.USER, TestDatabase.PASSWORD, destination.url,
				TestDatabase.USER, password);
	}

	@Test
	void rowsAreCopiedIntoAnEmptyDatabaseWhichTheServiceThenRuns() throws Exception {
		try (TestDatabase source = TestDatabase.create("migration_src"); TestDatabase destination = TestDatabase.create("migration_dst")) {
			// A context is opened and closed on the source first, so the service prepares its
			// database before the raw inserts below.
			source.start().close();
			JdbcTemplate src = source.jdbc();
			src.update("insert into assaabloy_core_accesspoint (dsr_id, dsr_serialnumber, dsr_confirmed, dsr_timeoflasthousekeeping) values ('door-1', 'SN1', true, now())");
			// Log ids 7 and 3 are inserted out of order; 7 is the highest, and the save after
			// migration is checked against it.
			src.update("insert into assaabloy_core_logentry (dsr_logid, dsr_originid, dsr_code, dsr_readbit) values (7, 'door-1', 'ACCESS_DENIED', true), (3, 'door-1', 'ACCESS_DENIED', false)");
			src.update("insert into assaabloy_core_logdata (dsr_logentryid, dsr_name, dsr_intvalue) values (7, 'user', 12), (3, 'user', 13)");
			src.update("insert into assaabloy_core_command_queue_message (dsr_messageindex, dsr_accesspointid, dsr_commandtype, dsr_phase, dsr_message) values (41, 'door-1', 'REMOVE_USER', 1, 'text')");
			src.update("insert into assaabloy_core_usercredential (dsr_id, dsr_ordinal, dsr_stringvalue) values ('user-1', 2, 'x')");
			src.update("insert into assaabloy_ipr3_sargentuser (ipr3_id, ipr3_userid, ipr3_position) values ('su-1', 'user-1', 4)");

			String[] run = migrate(source, destination, TestDatabase.PASSWORD);
			// The tool output is the failure message, so a non-zero exit shows what the tool
			// printed.
			assertEquals("0", run[0], run[1]);
			assertTrue(run[1].contains("Database Successfully Migrated"), run[1]);

			JdbcTemplate dst = destination.jdbc();
			for (String table : TABLES) {
				List<Map<String, Object>> expected = src.queryForList("select * from " + table + " order by 1");
				assertEquals(expected, dst.queryForList("select * from " + table + " order by 1"), table);
			}
			// Both version tables must read 40 on the destination after the copy.
			assertEquals(40, dst.queryForObject("select dsr_version from assaabloy_core_database_version", Integer.class));
			assertEquals(40, dst.queryForObject("select ipr3_version from assaabloy_ipr3_database_version", Integer.class));

			// Boots the service on the migrated database and saves one new entry. Its id must be
			// 8, one past the highest copied id of 7, so id generation continues from the copied
			// rows instead of reusing their ids.
			try (ClassPathXmlApplicationContext context = destination.start()) {
				LogEntry entry = new LogEntry();
				entry.getOrigin().setOriginId("door-1");
				entry.setCode(LogCode.ACCESS_DENIED);
				context.getBean(LogEntryDAO.class).saveLogs(Arrays.asList(entry));
				assertEquals(8, entry.getLogId());
			}
		}
	}

	@Test
	void missingPasswordAndNonEmptyDestinationAreRefused() throws Exception {
		try (TestDatabase source = TestDatabase.create("migration_src2"); TestDatabase destination = TestDatabase.create("migration_dst2")) {
			source.start().close();
			// An empty destination password is refused as missing input with exit code 1. The
			// destination stays empty, as the later successful run shows.
			String[] run = migrate(source, destination, "");
			assertEquals("1", run[0], run[1]);
			assertTrue(run[1].contains("Invalid input : Value is required"), run[1]);

			// A wrong source password also exits with 1 and is reported as a connection or
			// credential problem.
			run = TestDatabase.runTool(DataMigration.class, source.url, TestDatabase.USER, "wrong", destination.url, TestDatabase.USER,
					TestDatabase.PASSWORD);
			assertEquals("1", run[0], run[1]);
			assertTrue(run[1].contains("Verify Connection/Database Credentials"), run[1]);

			// The first valid run succeeds. Repeating it into the destination, which now holds
			// data, must fail with exit code 3 and an internal-error message.
			assertEquals("0", migrate(source, destination, TestDatabase.PASSWORD)[0]);
			run = migrate(source, destination, TestDatabase.PASSWORD);
			assertEquals("3", run[0], run[1]);
			assertTrue(run[1].contains("Internal Error"), run[1]);
		}
	}
}

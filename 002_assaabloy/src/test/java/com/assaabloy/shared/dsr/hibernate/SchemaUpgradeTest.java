/*
 * Starts the storage layer on a freshly created test database, stops it, and reads with plain SQL
 * what the start left behind: the version rows and seed data of both schemas, state reset by a
 * second start, and refusal of a database marked newer than the code.
 */
package com.assaabloy.shared.dsr.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.assaabloy.shared.dsr.TestDatabase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The session factories build both schemas from an empty database and upgrade them at start.
 */
class SchemaUpgradeTest {

	@Test
	void emptyDatabaseIsCreatedAndUpgradedToTheLatestVersion() {
		try (TestDatabase database = TestDatabase.create("schema_new")) {
			// Starting and closing at once runs only the startup schema work; the checks then read
			// the tables it left.
			database.start().close();
			JdbcTemplate jdbc = database.jdbc();
			// Both schemas must end at version 40; databaseOfAnUnknownNewerVersionIsRefused writes
			// 41, one past this, and expects the start to fail.
			assertEquals(40, jdbc.queryForObject("select dsr_version from assaabloy_core_database_version where dsr_id = 'storage/postgresqldialect'", Integer.class));
			assertEquals(40, jdbc.queryForObject("select ipr3_version from assaabloy_ipr3_database_version where ipr3_module = 'sargent'", Integer.class));
			assertEquals(1, jdbc.queryForObject("select count(*) from assaabloy_core_doortype", Integer.class));
		}
	}

	@Test
	void restartKeepsDataMarksDoorsOfflineAndMovesTheLogIdsPastCopiedOnes() {
		try (TestDatabase database = TestDatabase.create("schema_restart")) {
			database.start().close();
			JdbcTemplate jdbc = database.jdbc();
			jdbc.update("insert into assaabloy_core_accesspoint (dsr_id, dsr_connected) values ('door-1', true)");
			jdbc.update("insert into assaabloy_core_logentry (dsr_logid, dsr_originid) values (7, 'door-1')");

			// The second start runs over existing tables and data, as a restart does.
			database.start().close();

			assertFalse(jdbc.queryForObject("select dsr_connected from assaabloy_core_accesspoint where dsr_id = 'door-1'", Boolean.class));
			// The log entry inserted with id 7 bypasses the sequence, so after the restart nextval
			// must return 8, one past it.
			assertEquals(8L, jdbc.queryForObject("select nextval('assaabloy_core_logentry_dsr_logid_seq')", Long.class));
		}
	}

	@Test
	void databaseOfAnUnknownNewerVersionIsRefused() {
		try (TestDatabase database = TestDatabase.create("schema_newer")) {
			database.start().close();
			database.jdbc().update("update assaabloy_core_database_version set dsr_version = 41");
			// Spring reports the failed startup as a BeanCreationException thrown from start().
			assertThrows(BeanCreationException.class, () -> database.start().close());
		}
	}
}

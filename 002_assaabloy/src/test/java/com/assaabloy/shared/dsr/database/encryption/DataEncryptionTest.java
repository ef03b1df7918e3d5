/*
 * Integration test of the DataEncryption tool against a database of its own. It builds a
 * version-nine schema and stores credentials encrypted with the getNonSaltedStringEncryptor
 * encryptor. It then runs the tool in a separate JVM and checks that the credentials now match the
 * getSaltedPBEStringEncryptor encryptor and that both modules report version 40. A second case
 * checks that a wrong password makes the tool exit with code 1.
 */
package com.assaabloy.shared.dsr.database.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.assaabloy.shared.dsr.TestDatabase;
import com.assaabloy.shared.dsr.database.migration.manager.DataMigrationManagerImpl;
import com.assaabloy.shared.dsr.database.migration.manager.QueryManagerImpl;
import com.assaabloy.shared.dsr.database.migration.manager.api.Module;
import com.assaabloy.shared.dsr.hibernate.Version;
import com.assaabloy.stg.dsr.security.DSRDatabaseEncryption;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import org.jasypt.encryption.pbe.PBEStringEncryptor;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class DataEncryptionTest {

	@Test
	void databaseBeforeVersionTenIsUpgradedAndItsCredentialsReEncryptedWithTheZeroSalt() throws Exception {
		try (TestDatabase database = TestDatabase.create("encryption")) {
			try (Connection connection = DriverManager.getConnection(database.url, TestDatabase.USER, TestDatabase.PASSWORD)) {
				DataMigrationManagerImpl manager = new DataMigrationManagerImpl(new QueryManagerImpl());
				// Both modules stop at version nine, so the tool itself must carry them further;
				// the connection closes before the tool runs.
				manager.upgradeModule(connection, Module.STORAGE, Version.ZERO, Version.NINE, false);
				manager.upgradeModule(connection, Module.SARGENT, Version.ZERO, Version.NINE, false);
			}
			PBEStringEncryptor old = DSRDatabaseEncryption.getNonSaltedStringEncryptor();
			JdbcTemplate jdbc = database.jdbc();
			// Two rows of one user keyed by id and ordinal, as EncryptDBMetaData.usercredential
			// expects; the null dsr_stringvalue checks that nulls survive re-encryption.
			jdbc.update("insert into assaabloy_core_usercredential (dsr_id, dsr_ordinal, dsr_facilitycode, dsr_intvalue, dsr_stringvalue) values ('user-1', 1, ?, ?, null), ('user-1', 2, null, ?, null)",
					old.encrypt("77"), old.encrypt("123456"), old.encrypt("4321"));
			// The same plain value 123456 as row one's dsr_intvalue, placed in the only encrypted
			// column of the sargentuser table.
			jdbc.update("insert into assaabloy_ipr3_sargentuser (ipr3_id, ipr3_userid, ipr3_credential) values ('su-1', 'user-1', ?)", old.encrypt("123456"));

			// Runs in its own JVM so the exit code and console output can be checked; the
			// arguments are the database url, user and password.
			String[] run = TestDatabase.runTool(DataEncryption.class, database.url, TestDatabase.USER, TestDatabase.PASSWORD);
			// The tool's output is the failure message, so a failing run shows what it printed.
			assertEquals("0", run[0], run[1]);
			assertTrue(run[1].contains("Old encryption exists :: true"), run[1]);

			PBEStringEncryptor salted = DSRDatabaseEncryption.getSaltedPBEStringEncryptor();
			Map<String, Object> first = jdbc.queryForMap("select * from assaabloy_core_usercredential where dsr_ordinal = 1");
			// Comparing against a fresh encryption works only because this encryptor gives the
			// same text for the same plain text on every call.
			assertEquals(salted.encrypt("77"), first.get("dsr_facilitycode"));
			assertEquals(salted.encrypt("123456"), first.get("dsr_intvalue"));
			assertNull(first.get("dsr_stringvalue"));
			// Row two is checked by decrypting instead, which shows the value came through as
			// 4321.
			assertEquals("4321", salted.decrypt(jdbc.queryForObject("select dsr_intvalue from assaabloy_core_usercredential where dsr_ordinal = 2", String.class)));
			assertEquals(salted.encrypt("123456"), jdbc.queryForObject("select ipr3_credential from assaabloy_ipr3_sargentuser", String.class));
			// Both version tables read 40, so the tool carried both modules from nine to 40.
			assertEquals(40, jdbc.queryForObject("select dsr_version from assaabloy_core_database_version", Integer.class));
			assertEquals(40, jdbc.queryForObject("select ipr3_version from assaabloy_ipr3_database_version", Integer.class));
			// The test inserts no door type, so this single row comes from the upgrade.
			assertEquals(1, jdbc.queryForObject("select count(*) from assaabloy_core_doortype", Integer.class));
		}
	}

	@Test
	void wrongCredentialsAreRefusedBeforeAnythingChanges() throws Exception {
		try (TestDatabase database = TestDatabase.create("encryption_refused")) {
			// The url and user are right and only the password is wrong, so the credential check
			// is the failure being tested.
			String[] run = TestDatabase.runTool(DataEncryption.class, database.url, TestDatabase.USER, "wrong");
			assertEquals("1", run[0], run[1]);
			assertTrue(run[1].contains("Verify Connection/Database Credentials"), run[1]);
		}
	}
}

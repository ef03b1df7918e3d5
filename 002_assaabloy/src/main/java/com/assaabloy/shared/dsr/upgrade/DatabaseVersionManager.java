package com.assaabloy.shared.dsr.upgrade;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;

/**
 * Creates a module's tables and upgrades them version by version with the classpath scripts
 * schema/dialect/create.sql, upgrade_N.sql and insert_N.sql.
 */
public interface DatabaseVersionManager {

	/**
	 * Runs create.sql when the schema has no version row yet; returns the version it is at.
	 */
	int createDatabaseTables(String schema);

	/**
	 * Runs upgrade_N.sql (unless updateVersionOnly) and stores N as the schema's version.
	 */
	void runDatabaseUpgradeScript(String schema, int requestedVersion, boolean updateVersionOnly);

	void runDatabaseUpgradeScript(String schema, int requestedVersion, ModuleUpgrader upgrader, boolean updateVersionOnly);

	/**
	 * -1 when the version row cannot be read.
	 */
	int getCurrentDbVersion(String schema);

	void executeScriptFile(String fileName) throws DataAccessException;

	void setDataSource(DataSource dataSource);

	void runDatabaseInsertScript(String schema, int requestedVersion);
}

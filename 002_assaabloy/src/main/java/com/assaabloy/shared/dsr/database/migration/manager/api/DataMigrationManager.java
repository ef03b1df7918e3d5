/*
 * Declares the operations a migration tool runs over plain JDBC connections. It reads which
 * database product a connection reaches and a module's stored Version, and upgrades a module from
 * one Version to a target Version. It copies a named table from a source connection to a target
 * connection, and truncates or lists a module's tables. It also turns PostgreSQL triggers on and
 * off. DataMigrationManagerException is unchecked, so the throws clauses only document it.
 */
package com.assaabloy.shared.dsr.database.migration.manager.api;

import com.assaabloy.shared.dsr.database.migration.manager.api.exception.DataMigrationManagerException;
import com.assaabloy.shared.dsr.hibernate.Version;

import java.sql.Connection;
import java.util.List;

public interface DataMigrationManager {

	Database getDatabaseInformation(Connection connection) throws DataMigrationManagerException;

	Version getModuleVersion(Connection connection, Module module) throws DataMigrationManagerException;

	void upgradeModule(Connection connection, Module module, Version version, Version targetVersion,
			boolean forceUpgrade) throws DataMigrationManagerException;

	void copyTable(Connection sourceConnection, Connection targetConnection, String string)
			throws DataMigrationManagerException;

	void truncateModuleTables(Connection targetConnection, Module module) throws DataMigrationManagerException;

	List<String> fetchTableNames(Connection targetConnection, Database targetDatabase, Module module);

	void enableTriggersForPostgresDB(Connection postgresql);

	void disableTriggersForPostgresDB(Connection postgresql);
}

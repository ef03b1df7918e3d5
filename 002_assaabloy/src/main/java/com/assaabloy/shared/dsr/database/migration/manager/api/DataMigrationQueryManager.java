/*
 * Declares builders that return SQL text rather than run it. They cover reading and updating a
 * module's version row, listing a module's tables per database, truncating or dropping a table,
 * PostgreSQL trigger toggles, and select and insert statements over a given column list.
 */
package com.assaabloy.shared.dsr.database.migration.manager.api;

import com.assaabloy.shared.dsr.database.migration.common.api.BaseQueryManager;
import com.assaabloy.shared.dsr.hibernate.Version;

import java.util.List;

public interface DataMigrationQueryManager extends BaseQueryManager {	

	String getQueryToRetriveDatabaseVersion(Module module);

	String getQueryToUpdateDatabaseVersion(Module module, Version version, String changeSet);

	String getQueryToListingTables(Database database, Module module);

	String getQueryToDropTableForPostgre(String table);

	String getQueryToTruncateTable(String table);

	String getQueryToSelect(String tableName, List<String> tableColumns);

	String getQueryToInsert(String tableName, List<String> tableColumns);

	String getQueryToDisableTriggersForPostgres(String tableName);

	String getQueryToEnableTriggersForPostgres(String tableName);

}

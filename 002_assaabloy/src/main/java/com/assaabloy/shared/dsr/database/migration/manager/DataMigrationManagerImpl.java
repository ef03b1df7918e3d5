/*
 * Runs schema upgrades, table emptying, table copying and trigger switching for a data migration,
 * using SQL text from the DataMigrationQueryManager and the execute helpers inherited from
 * BaseManager. upgradeModule reads the database kind from connection metadata, runs the classpath
 * script of each version between the current and target version, optionally runs insert scripts,
 * and then stores the new version number. copyTable reads the column lists of one table on two
 * connections and copies rows for the columns they share in batches. Failures from the base
 * helpers arrive as BaseManagerException and are rethrown as DataMigrationManagerException with
 * the module, version or table named.
 */
package com.assaabloy.shared.dsr.database.migration.manager;

import com.assaabloy.shared.dsr.database.migration.common.BaseManager;
import com.assaabloy.shared.dsr.database.migration.common.api.Column;
import com.assaabloy.shared.dsr.database.migration.common.api.ResultSetExtractor;
import com.assaabloy.shared.dsr.database.migration.common.api.Table;
import com.assaabloy.shared.dsr.database.migration.common.api.exception.BaseManagerException;
import com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationManager;
import com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationQueryManager;
import com.assaabloy.shared.dsr.database.migration.manager.api.Database;
import com.assaabloy.shared.dsr.database.migration.manager.api.Module;
import com.assaabloy.shared.dsr.database.migration.manager.api.exception.DataMigrationManagerException;
import com.assaabloy.shared.dsr.hibernate.Version;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ListUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.support.JdbcUtils;

public class DataMigrationManagerImpl extends BaseManager implements
		DataMigrationManager {

	/**
	 * The same query manager is handed to BaseManager and kept here, so both use one source of SQL
	 * text.
	 */
	private final DataMigrationQueryManager queryManager;

	/**
	 * Instantiates a new data migration manager impl.
	 * 
	 * @param queryManager
	 *            the query manager
	 */
	public DataMigrationManagerImpl(DataMigrationQueryManager queryManager) {
		super(queryManager);
		this.queryManager = queryManager;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationManager
	 * #getDatabaseInformation(java.sql.Connection)
	 */
	@Override
	public Database getDatabaseInformation(Connection connection) {
		try {
			// The product name from connection metadata selects the Database value, whose dialect
			// name later picks script folders and the version-row id.
			return Database.fromProductName(connection.getMetaData()
					.getDatabaseProductName());
		} catch (SQLException e) {
			throw new DataMigrationManagerException(
					"Error while retriving database meta detail", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationManager
	 * #getModuleVersion(java.sql.Connection,
	 * com.assaabloy.shared.dsr.database.migration.manager.api.Module)
	 */
	@Override
	public Version getModuleVersion(Connection connection, Module module) {
		try {
			// Expects the query to yield a single integer, the stored schema version for the
			// module.
			int version = executeQueryForInt(connection,
					queryManager.getQueryToRetriveDatabaseVersion(module));
			return Version.fromValue(version);
		} catch (BaseManagerException e) {
			// Any failure of the version query, such as a missing version table, is read as
			// version 0, so a later upgrade from this value runs every version above 0.
			return Version.fromValue(0);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationManager
	 * #upgradeModule(java.sql.Connection,
	 * com.assaabloy.shared.dsr.database.migration.manager.api.Module,
	 * com.assaabloy.shared.dsr.hibernate.Version,
	 * com.assaabloy.shared.dsr.hibernate.Version, boolean)
	 */
	@Override
	public void upgradeModule(Connection conn, Module module,
			Version currentVersion, Version finalVersion, boolean isEncryption) {
		try {
			// Get database information
			Database database = getDatabaseInformation(conn);

			// Execute upgrade scripts per each version
			for (Version version : Version.values()) {
				// Versions run in enum declaration order and only inside the half-open range; for
				// current 3 and final 5, the scripts of versions 4 and 5 run, and version 3 is
				// skipped.
				if ((version.getVersion() > currentVersion.getVersion())
						&& (version.getVersion() <= finalVersion.getVersion())) {
					executeUpgradeFile(conn, module, database, version);
					// Insert scripts run only for the STORAGE module with encryption requested,
					// and only right after the upgrade script of version TEN or TWELVE.
					if ((Module.STORAGE == module) && isEncryption) {
						// Insert data for storage module version 10, 12
						if ((Version.TEN == version)
								|| (Version.TWELVE == version)) {
							executeInsertFile(conn, module, database, version);
						}
					}
				}
			}
			// Update database version
			if (finalVersion.getVersion() > currentVersion.getVersion()) {
				// The version row is keyed by module name and dialect joined with a slash, so one
				// table can hold a version for each module and database kind; for module m and
				// dialect d the id is m/d.
				String id = module.getName() + "/" + database.getDialectName();
				executeUpdate(
						conn,
						queryManager.getQueryToUpdateDatabaseVersion(module,
								finalVersion, id));
			}
		} catch (BaseManagerException e) {
			throw new DataMigrationManagerException(
					"Error while upgrading database ", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationManager
	 * #truncateModuleTables(java.sql.Connection,
	 * com.assaabloy.shared.dsr.database.migration.manager.api.Module)
	 */
	@Override
	public void truncateModuleTables(Connection conn, Module module) {
		try {
			// Get database information
			Database database = getDatabaseInformation(conn);

			// The check sits inside the try but throws DataMigrationManagerException, so it passes
			// straight out rather than being rewrapped by the catch below.
			if (!Database.POSTGRESQL.equals(database)) {
				throw new DataMigrationManagerException(
						"Functionality not implemented " + database);
			}
			// Fetch tables from module
			List<String> tables = ModuleTableMapping.INSTANCE
					.getTables(module);
			// Walks the mapped table list from last to first, so tables later in the mapping are
			// emptied before earlier ones; reordering that list changes the delete order.
			for (int i = tables.size(); i > 0; i--) {
				executeUpdate(conn,
						queryManager.getQueryToTruncateTable(tables.get(i - 1)));
			}
		} catch (BaseManagerException e) {
			throw new DataMigrationManagerException(
					"Error while delete tables from database", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationManager
	 * #copyTable(java.sql.Connection, java.sql.Connection, java.lang.String)
	 */
	@Override
	public void copyTable(Connection srcConnection, Connection dstConnection,
			String tableName) {
		try {
			// The metadata of the table is read separately on each side, since source and
			// destination may differ in columns.
			Table srcTable = getTableDetail(srcConnection, tableName);
			Table dstTable = getTableDetail(dstConnection, tableName);
			copyTable(srcConnection, dstConnection, srcTable, dstTable);
		} catch (BaseManagerException e) {
			throw new DataMigrationManagerException(
					"Error copying table from database, tableName : "
							+ tableName, e);
		}
	}

	/**
	 * <copy table>.
	 * 
	 * @param srcConnection
	 *            the src connection
	 * @param dstConnection
	 *            the dst connection
	 * @param srcTable
	 *            the src table
	 * @param dstTable
	 *            the dst table
	 */
	private void copyTable(final Connection srcConnection,
			final Connection dstConnection, final Table srcTable,
			final Table dstTable) {
		// Column names are lowercased on both sides so that names differing only in case still
		// match.
		List<String> srcColumnNames = new ArrayList<String>(srcTable
				.getColumns().length);
		List<String> dstColumnNames = new ArrayList<String>(dstTable
				.getColumns().length);

		for (Column column : srcTable.getColumns()) {
			srcColumnNames.add(column.getColumnName().toLowerCase());
		}
		for (Column column : dstTable.getColumns()) {
			dstColumnNames.add(column.getColumnName().toLowerCase());
		}

		// Only columns present in both tables are copied, and this one list drives both the SELECT
		// and the INSERT, so position i of a fetched row feeds placeholder i.
		final List<String> columns = ListUtils.intersection(srcColumnNames,
				dstColumnNames);
		Statement stSrc = null;
		ResultSet rsSrc = null;
		try {
			executeQuery(srcConnection,
					queryManager.getQueryToSelect(srcTable.getName(), columns),
					1000, 0, new ResultSetExtractor<Void>() {

						@Override
						public Void extractData(ResultSet rs)
								throws SQLException {
							PreparedStatement psDst = null;
							try {
								psDst = dstConnection.prepareStatement(queryManager
										.getQueryToInsert(dstTable.getName(),
												columns));
								int recordCount = 0;
								boolean batchRequired = false;
								// Each source row becomes one batch entry; the Java type for
								// reading a value comes from the destination column of the same
								// lowercase name.
								while (rs.next()) {
									Column[] dstColumns = dstTable
											.getColumns();
									for (int i = 0; i < columns.size(); i++) {
										Column column = null;
										// This lookup always finds a column, because every name in
										// the shared list came from the destination's lowercased
										// names.
										for (int j = 0; j < dstColumns.length; j++) {
											if (dstColumns[j].getColumnName()
													.toLowerCase()
													.equals(columns.get(i))) {
												column = dstColumns[j];
												break;
											}
										}
										// Spring's JdbcUtils converts the source value to the
										// destination column's Java type before it is bound.
										Object srcValue = JdbcUtils
												.getResultSetValue(rs, i + 1,
														column.getJavaType());
										psDst.setObject(i + 1, srcValue);
									}
									recordCount++;
									psDst.addBatch();
									batchRequired = true;
									// Batches are sent every 1000 rows; for 2500 rows,
									// executeBatch runs at rows 1000 and 2000, and the last 500 go
									// out after the loop.
									if (recordCount % 1000 == 0) {
										psDst.executeBatch();
										batchRequired = false;
									}
								}
								// The following code block ensures remaining
								// records are added to server after batch
								// insert.
								if (batchRequired) {
									// batchRequired is false when the row count is an exact
									// multiple of 1000 or zero, so no empty batch is sent in those
									// cases.
									psDst.executeBatch();
								}
							} finally {
								// The insert statement is closed in the finally block even when
								// reading or binding a row throws.
								JdbcUtils.closeStatement(psDst);
							}
							return null;
						}
					});
		} finally {
			closeResultSet(rsSrc);
			closeStatement(stSrc);
		}
	}

	/**
	 * <execute upgrade file>.
	 * 
	 * @param conn
	 *            the connection
	 * @param module
	 *            the module
	 * @param database
	 *            the database
	 * @param version
	 *            the version
	 */
	private void executeUpgradeFile(Connection conn, Module module,
			Database database, Version version) {
		try {
			// Get script file name
			Resource scriptFile = null;
			// Version ONE uses the create script of the module and dialect; every later version
			// uses its numbered upgrade script.
			if (Version.ONE.equals(version)) {
				scriptFile = new ClassPathResource(
						getCreateScriptFileName(module.getName(),
								database.getDialectName()));
			} else {
				scriptFile = new ClassPathResource(
						getUpdateScriptFileName(module.getName(),
								database.getDialectName(), version.getVersion()));
			}
			// Execute updates
			if (scriptFile.exists()) {
				// A version with no script on the classpath is skipped silently and counts as
				// applied.
				executeFile(conn, scriptFile);
			}
		} catch (BaseManagerException e) {
			throw new DataMigrationManagerException(
					"Error while executing upgrade script file in module : "
							+ module + ", version : " + version, e);
		}
	}

	/**
	 * <execute insert file>.
	 * 
	 * @param conn
	 *            the connection
	 * @param module
	 *            the module
	 * @param database
	 *            the database
	 * @param version
	 *            the version
	 */
	private void executeInsertFile(Connection conn, Module module,
			Database database, Version version) {
		try {
			// Get script file name
			Resource scriptFile = new ClassPathResource(
					getInsertScriptFileName(module.getName(),
							database.getDialectName(), version.getVersion()));

			// Execute updates
			if (scriptFile.exists()) {
				executeFile(conn, scriptFile);
			}
		} catch (BaseManagerException e) {
			throw new DataMigrationManagerException(
					"Error while executing insert script file in module : "
							+ module + ", version : " + version, e);
		}
	}

	/**
	 * Gets the update script file name.
	 * 
	 * @param schema
	 *            the schema
	 * @param dialect
	 *            the dialect
	 * @param version
	 *            the version
	 * @return the update script file name
	 */
	private static String getUpdateScriptFileName(String schema,
			String dialect, int version) {
		// For version 7 the path is module/dialect/upgrade_7.sql, built from the module name, the
		// dialect name and the number.
		return new StringBuilder(schema).append("/").append(dialect)
				.append("/upgrade_").append(version).append(".sql").toString();
	}

	/**
	 * Gets the creates the script file name.
	 * 
	 * @param schema
	 *            the schema
	 * @param dialect
	 *            the dialect
	 * @return the creates the script file name
	 */
	private static String getCreateScriptFileName(String schema, String dialect) {
		return new StringBuilder(schema).append("/").append(dialect)
				.append("/create").append(".sql").toString();
	}

	/**
	 * Gets the insert script file name.
	 * 
	 * @param schema
	 *            the schema
	 * @param dialect
	 *            the dialect
	 * @param version
	 *            the version
	 * @return the insert script file name
	 */
	private static String getInsertScriptFileName(String schema,
			String dialect, int version) {
		// Follows the same module/dialect layout with an insert_ prefix, so version 10 resolves to
		// module/dialect/insert_10.sql.
		return new StringBuilder(schema).append("/").append(dialect)
				.append("/insert_").append(version).append(".sql").toString();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.assaabloy.shared.dsr.database.migration.manager.api.DataMigrationManager
	 * #fetchTableNames(java.sql.Connection,
	 * com.assaabloy.shared.dsr.database.migration.manager.api.Database,
	 * com.assaabloy.shared.dsr.database.migration.manager.api.Module)
	 */
	@Override
	public List<String> fetchTableNames(Connection connection,
			Database sourceDatabase, Module module) {
		List<String> tableNames = executeQuery(
				connection,
				queryManager.getQueryToListingTables(sourceDatabase, module),
				1000, 2000, new ResultSetExtractor<List<String>>() {

					@Override
					public List<String> extractData(ResultSet rs)
							throws SQLException {
						List<String> tableNamesResult = new ArrayList<String>();
						while (rs.next()) {
							// Reads the table_name column by label, matching the column selected
							// by the listing query.
							tableNamesResult.add(rs.getString("table_name"));
						}
						return tableNamesResult;
					}
				});
		return tableNames;
	}

	/*
	 * (non-Javadoc)
	 * @see com.assaabloy.shared.dsr.database.migration.manager.api.
	 * DataMigrationManager
	 * #enableTriggersForPostgresDB(java.sql.Connection)
	 */
	@Override
	public void enableTriggersForPostgresDB(Connection connection) {
		// Lists tables by each module's table prefix on the same connection and switches triggers
		// on each one; every module is handled, whatever the connection holds.
		for (Module module : Module.values()) {
			List<String> tableNames = fetchTableNames(connection,
					Database.POSTGRESQL, module);
			for (String tableName : tableNames) {
				execute(connection,
						queryManager.getQueryToEnableTriggersForPostgres(tableName));
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.assaabloy.shared.dsr.database.migration.manager.api.
	 * DataMigrationManager
	 * #disableTriggersForPostgresDB(java.sql.Connection)
	 */
	@Override
	public void disableTriggersForPostgresDB(Connection connection) {
		// Mirrors the enable loop, with the disable statement issued for each listed table.
		for (Module module : Module.values()) {
			List<String> tableNames = fetchTableNames(connection,
					Database.POSTGRESQL, module);
			for (String tableName : tableNames) {
				execute(connection,
						queryManager.getQueryToDisableTriggersForPostgres(tableName));
			}
		}
	}
}

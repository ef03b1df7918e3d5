/*
 * Creates and upgrades database tables by running SQL script files from the classpath and
 * recording a version number in a database_version table, one row per schema-and-dialect key, with
 * table and column names prefixed by the naming strategy. createDatabaseTables reads the stored
 * version and, when none is found, runs the create script and reads it again. An upgrade runs a
 * numbered script, then an optional ModuleUpgrader, then writes the new version to the row. Each
 * script is executed line by line through the shared JDBC template.
 */
package com.assaabloy.shared.dsr.upgrade;

import com.assaabloy.shared.dsr.hibernate.DsrNamingStrategy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Implementation for the creation and upgrading of database scheme.
 */
public class DatabaseVersionManagerImpl implements DatabaseVersionManager {

	private static final Logger LOGGER = LogManager.getLogger(DatabaseVersionManagerImpl.class);

	/**
	 * Kept alongside the template; setDataSource replaces both so they always point at the same
	 * source.
	 */
	private DataSource dataSource;

	/**
	 * Appended to the schema to form both the script folder and the version row id, e.g. schema
	 * "core" with dialect "h2" gives "core/h2".
	 */
	private String dialect;

	private SimpleJdbcTemplate jdbcTemplate;
	
	private DsrNamingStrategy dsrNamingStrategy;

	public DatabaseVersionManagerImpl(DataSource dataSource, String dialect, DsrNamingStrategy dsrNamingStrategy) {
		this.dataSource = dataSource;
		this.dialect = dialect;
		jdbcTemplate = new SimpleJdbcTemplate(dataSource);
		this.dsrNamingStrategy = dsrNamingStrategy;
	}

	@Override
	public int createDatabaseTables(String schema) {
		// The same "schema/dialect" string is both the classpath folder of the scripts and the id
		// of the version row.
		String dialectUniqueSchema = schema + "/" + dialect;
		int currentVersion = getCurrentDbVersion(dialectUniqueSchema);

		// -1 covers both a missing row and a failed query, since getCurrentDbVersion turns any
		// DataAccessException into -1.
		if (currentVersion == -1) {
			// DB has not been created, so execute init script & update version
			executeScriptFile(dialectUniqueSchema + "/create.sql");

			// Read again because create.sql itself must insert the version row; the Java code
			// never inserts it.
			currentVersion = getCurrentDbVersion(dialectUniqueSchema);

			if (currentVersion == -1) {
				LOGGER.error("Install script did not set version value, schema " + schema);
				// UncategorizedSQLException is a Spring DataAccessException, so callers see the
				// same exception family as for other database errors.
				throw new UncategorizedSQLException("", schema, new SQLException("Install script did not set version value, schema " + schema));
			}
		}
		// Returns the existing or freshly created version; no upgrade scripts are run here.
		return currentVersion;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void runDatabaseUpgradeScript(String schema, int requestedVersion, boolean updateVersionOnly) {
		// Passing a null upgrader means only the script and the version update take place.
		runDatabaseUpgradeScript(schema, requestedVersion, null, updateVersionOnly);
	}

	@Override
	public void runDatabaseUpgradeScript(String schema, int requestedVersion, ModuleUpgrader upgrader, boolean updateVersionOnly) {
		// run script only if requested
		if (!updateVersionOnly){
			// For schema "core", dialect "h2" and version 5 this loads "core/h2/upgrade_5.sql";
			// with updateVersionOnly the script is skipped but the upgrader and version update
			// still run.
			executeScriptFile(schema + "/" + dialect + "/upgrade_" + requestedVersion + ".sql");
		}

		if (upgrader != null) {
			// Runs after the script, so it sees any schema changes the script made.
			upgrader.upgrade(requestedVersion);
		}

		String sql = "UPDATE " + dsrNamingStrategy.getTablePrefix() + "database_version SET " + dsrNamingStrategy.getColumnPrefix() + "version = ? WHERE " + dsrNamingStrategy.getColumnPrefix() + "id = ?";
		String versionId = schema + "/" + dialect;
		// Keyed by "schema/dialect"; if no row has that id the update changes nothing and raises
		// no error.
		jdbcTemplate.update(sql, requestedVersion, versionId);

		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Upgraded the database tables defined in " + schema + " to version %d.", requestedVersion));
		}

	}

	@Override
	public int getCurrentDbVersion(String schema) {
		try {
			final String sql = "SELECT "+ dsrNamingStrategy.getColumnPrefix() +"version FROM "+ dsrNamingStrategy.getTablePrefix() +"database_version WHERE "+ dsrNamingStrategy.getColumnPrefix() +"id = ?";
			// queryForInt throws a DataAccessException both when the table is absent and when no
			// row matches, and both cases end in -1.
			return jdbcTemplate.queryForInt(sql, schema);

		} catch (DataAccessException e) {
			return -1;
		}

	}

	@Override
	public void executeScriptFile(final String fileName) throws DataAccessException {
		String sql = null;
		BufferedReader inputStream = null;
		
		try {
			// Run through SQL statements in file 
				Resource scriptFile = new ClassPathResource(fileName);
				// A classpath file that does not exist fails here and is reported through the
				// catch below.
				inputStream = new BufferedReader(new InputStreamReader(scriptFile.getInputStream()));

				// Each non-empty line is sent as one statement, so a statement must fit on a
				// single line.
				while ((sql = inputStream.readLine()) != null) {
					// Skip possible empty lines in file
					if (!sql.isEmpty()) {
						// A line holding only spaces is not empty and is still sent to the
						// database.
						jdbcTemplate.update(sql);
					}
				}
	
			LOGGER.info("Executed script " + scriptFile.getURL());
		} catch (Exception e) {
			LOGGER.error("Install script did not complete " + fileName);
			// sql holds the line that was running when the failure happened, or null if reading
			// never started; statements already run are not undone here.
			throw new UncategorizedSQLException("executeScriptFile", sql, new SQLException(e.getMessage()));
		} finally {
			// A failure to close is only logged so it cannot replace an exception already thrown
			// from the try block.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LOGGER.error("Could not close stream when processing script " + fileName);
				}
			}
		}

	}

	@Override
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		// Rebuilt so later queries go through the new data source.
		this.jdbcTemplate = new SimpleJdbcTemplate(dataSource);
	}
	
	@Override
	public void runDatabaseInsertScript(String schema, int requestedVersion) {
		// For version 3 this runs "<schema>/<dialect>/insert_3.sql"; the version row is left
		// untouched.
		executeScriptFile(schema + "/" + dialect + "/insert_" + requestedVersion + ".sql");		
	}

}

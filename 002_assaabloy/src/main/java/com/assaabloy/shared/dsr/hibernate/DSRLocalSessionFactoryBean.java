/*
 * Replaces Hibernate's own schema creation and update with a versioned upgrade chain for a
 * configured schema. `updateDatabaseSchema` runs one callback through a `HibernateTemplate`. The
 * callback derives a lowercase dialect name and builds a `DatabaseVersionManager` over the data
 * source. That manager creates the schema's tables and reports the stored version, and the code
 * then runs every later upgrade script in order. The "storage" schema also gets extra config
 * scripts, chosen by `dsrType` and a sentinel-bit property, plus a fixed set of scripts on every
 * run. `schema` and `dsrType` are plain setter-injected fields that must be set before
 * `updateDatabaseSchema` is called.
 */
package com.assaabloy.shared.dsr.hibernate;

import com.assaabloy.shared.dsr.upgrade.DatabaseVersionManager;
import com.assaabloy.shared.dsr.upgrade.DatabaseVersionManagerImpl;
import com.assaabloy.shared.dsr.util.DsrProperties;

import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.dialect.Dialect;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.orm.hibernate3.LocalSessionFactoryBean;

public class DSRLocalSessionFactoryBean extends LocalSessionFactoryBean {

	/**
	 * The only two schema values that trigger upgrade or extra scripts; any other `schema` still
	 * gets `createDatabaseTables` but nothing after it.
	 */
	private static final String STORAGE_MODULE_SCHEMA = "storage";
	private static final String SARGENT_MODULE_SCHEMA = "sargent";
	/**
	 * Must be non-null before `updateDatabaseSchema`, because every path ends in
	 * `schema.equals(...)`. It is passed to the version manager and is also the first folder of
	 * each script path.
	 */
	private String schema;
	/**
	 * Compared case-insensitively with "RA". A null value counts as not RA, because
	 * `"RA".equalsIgnoreCase(null)` is false, so null takes the non-RA script branches.
	 */
	private String dsrType;
	/**
	 * Static, so one `DsrProperties` instance is built at class load and shared by all instances
	 * of this bean.
	 */
	private static DsrProperties dsrProperties = new DsrProperties();
	/**
	 * Read once per instance at construction, defaulting to true when the property is absent. When
	 * false, both sentinel branches run `sentinelBitConfigItemsForFalseValue.sql` instead of their
	 * usual config script.
	 */
	boolean sentinelBitInCrendetial = dsrProperties.getBoolean(
			"dsr.add.sentinel.bit.in.credential", true);

	public void setDsrType(String dsrType) {
		this.dsrType = dsrType;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	/**
	 * Left empty so a schema-create request does nothing; tables are created only through
	 * `createDatabaseTables` inside `updateDatabaseSchema`.
	 */
	@Override
	public void createDatabaseSchema() throws DataAccessException {
		// do nothing
	}

	@Override
	public void updateDatabaseSchema() throws DataAccessException {
		// The template wraps the session factory this bean has already built, so this must run
		// after the factory exists. `FLUSH_NEVER` keeps the session from flushing; the callback
		// ignores the session and works through `getDataSource()`.
		HibernateTemplate hibernateTemplate = new HibernateTemplate(getSessionFactory());
		hibernateTemplate.setFlushMode(HibernateTemplate.FLUSH_NEVER);
		hibernateTemplate.execute(new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				// `Dialect.getDialect` reads the dialect class from the configuration properties,
				// and its `toString` yields that class name, which `trimDialect` shortens. For
				// example, "org.hibernate.dialect.MySQLDialect" becomes "mysqldialect".
				Dialect dialect = Dialect.getDialect(getConfiguration().getProperties());
				String dialectString = trimDialect(dialect.toString());
				// The cast requires the configured naming strategy to be a `DsrNamingStrategy`;
				// any other strategy fails here with a `ClassCastException` before any script
				// runs.
				DsrNamingStrategy dsrNamingStrategy = (DsrNamingStrategy) getConfiguration().getNamingStrategy();
				DatabaseVersionManager databaseVersionManager = new DatabaseVersionManagerImpl(getDataSource(), dialectString, dsrNamingStrategy);

				// Creates the schema's tables through the manager and returns the stored version
				// number. `Version.fromValue` then maps that number to the enum that selects the
				// switch entry point.
				int dbVersion = databaseVersionManager.createDatabaseTables(schema);
				Version currentVersion = Version.fromValue(dbVersion);

				// No case ends with a break, so execution enters at the stored version and falls
				// through every later case. Each case runs the script that lifts the schema to the
				// next version. For example, a database at THIRTYSEVEN runs the THIRTYEIGHT,
				// THIRTYNINE and FORTY steps in that order. A version with no case here skips the
				// whole chain and goes straight to the always-run scripts. A break added anywhere
				// would silently stop all later upgrades.
				switch (currentVersion) {
				case ONE:
					// In each step, storage and sargent run the same target version but may pass a
					// different third argument. At most one of the two `if`s matches, since
					// `schema` holds a single value.
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWO.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWO.getVersion(), false);
					}
				case TWO:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THREE.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THREE.getVersion(), true);
					}
				case THREE:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.FOUR.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.FOUR.getVersion(), false);
					}
				case FOUR:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.FIVE.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.FIVE.getVersion(), true);
					}
				case FIVE:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.SIX.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.SIX.getVersion(), false);
					}
				case SIX:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.SEVEN.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.SEVEN.getVersion(), true);
					}
				case SEVEN:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.EIGHT.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.EIGHT.getVersion(), true);
					}
				case EIGHT:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.NINE.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.NINE.getVersion(), false);
					}
				case NINE:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TEN.getVersion(), false);
						// The insert script for version TEN runs after that version's upgrade
						// script, so its data can rely on the structure the upgrade creates.
						databaseVersionManager.runDatabaseInsertScript(schema, Version.TEN.getVersion());
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TEN.getVersion(), false);
					}
				case TEN:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.ELEVEN.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.ELEVEN.getVersion(), true);
					}

				case ELEVEN:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWELVE.getVersion(), false);
						// The same pattern as version TEN: the version TWELVE upgrade runs first,
						// then that version's insert script.
						databaseVersionManager.runDatabaseInsertScript(schema, Version.TWELVE.getVersion());
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWELVE.getVersion(), true);
					}

				case TWELVE:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTEEN.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTEEN.getVersion(), true);
					}

				case THIRTEEN:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.FOURTEEN.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.FOURTEEN.getVersion(), true);
					}
				case FOURTEEN:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.FIFTEEN.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.FIFTEEN.getVersion(), true);
					}
				case FIFTEEN:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.SIXTEEN.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.SIXTEEN.getVersion(), false);
					}
				case SIXTEEN:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.SEVENTEEN.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.SEVENTEEN.getVersion(), false);
					}
				case SEVENTEEN:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.EIGHTEEN.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)){
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.EIGHTEEN.getVersion(), true);
					}
				case EIGHTEEN:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.NINETEEN.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.NINETEEN.getVersion(), true);
					}
				case NINETEEN:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTY.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTY.getVersion(), false);
					}
				case TWENTY:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYONE.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYONE.getVersion(), true);
					}
				case TWENTYONE:
					if(schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYTWO.getVersion(), false);
						// RA only: after the TWENTYTWO upgrade, the sentinel flag chooses between
						// the false-value script and `RA_Config_items2.sql`. Paths are built as
						// schema/dialect/file, for example
						// "storage/mysqldialect/RA_Config_items2.sql".
						if("RA".equalsIgnoreCase(dsrType)){
							if(!sentinelBitInCrendetial)
								databaseVersionManager.executeScriptFile(schema + "/" + dialectString + "/sentinelBitConfigItemsForFalseValue.sql");
							else
								databaseVersionManager.executeScriptFile(schema + "/" + dialectString + "/RA_Config_items2.sql");
						}
					}
					if(schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYTWO.getVersion(), true);
					}
				case TWENTYTWO:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYTHREE.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYTHREE.getVersion(), true);
					}
				case TWENTYTHREE:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYFOUR.getVersion(), false);
						// Any `dsrType` other than "RA", including null, gets
						// `NON_RA_Config_items2.sql` right after the TWENTYFOUR upgrade.
						if(!"RA".equalsIgnoreCase(dsrType)){
							databaseVersionManager.executeScriptFile(schema + "/" + dialectString + "/NON_RA_Config_items2.sql");
						}
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYFOUR.getVersion(), true);
					}
				case TWENTYFOUR:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYFIVE.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYFIVE.getVersion(), true);
					}
				case TWENTYFIVE:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYSIX.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYSIX.getVersion(), true);
					}
				case TWENTYSIX:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYSEVEN.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYSEVEN.getVersion(), true);
					}
				case TWENTYSEVEN:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYEIGHT.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYEIGHT.getVersion(), true);
					}
				case TWENTYEIGHT:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYNINE.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.TWENTYNINE.getVersion(), false);
					}
				case TWENTYNINE:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTY.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTY.getVersion(), true);
					}
				case THIRTY:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYONE.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYONE.getVersion(), false);
					}
				case THIRTYONE:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYTWO.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYTWO.getVersion(), false);
					}
				case THIRTYTWO:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYTHREE.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYTHREE.getVersion(), true);
					}
				case THIRTYTHREE:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYFOUR.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYFOUR.getVersion(), true);
					}
				case THIRTYFOUR:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYFIVE.getVersion(), false);
						// `currentVersion` is the version read before the chain started, not the
						// step being run. So this branch only fires for a non-RA database that
						// started at FIVE and fell through to here. A non-RA database that started
						// at THIRTYFOUR skips it.
						if(!"RA".equalsIgnoreCase(dsrType) && Version.FIVE.equals(currentVersion)){
							if(!sentinelBitInCrendetial)
								databaseVersionManager.executeScriptFile(schema + "/" + dialectString + "/sentinelBitConfigItemsForFalseValue.sql");
							else
								databaseVersionManager.executeScriptFile(schema + "/" + dialectString + "/NON_RA_Config_items3.sql");
						}
					} 
					// Sargent gets only the upgrade step here, with no dsrType or
					// sentinel-dependent scripts.
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYFIVE.getVersion(), true);
					}
				case THIRTYFIVE:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYSIX.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYSIX.getVersion(), true);
					}
				case THIRTYSIX:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYSEVEN.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYSEVEN.getVersion(), true);
					}
				case THIRTYSEVEN:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYEIGHT.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYEIGHT.getVersion(), true);
					}
				case THIRTYEIGHT:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYNINE.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.THIRTYNINE.getVersion(), true);
					}
				// The last step in the chain, lifting the schema to FORTY. Execution leaves the
				// switch after this case, or skips the switch entirely when no case matched.
				case THIRTYNINE:
					if (schema.equals(STORAGE_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.FORTY.getVersion(), false);
					}
					if (schema.equals(SARGENT_MODULE_SCHEMA)) {
						databaseVersionManager.runDatabaseUpgradeScript(schema, Version.FORTY.getVersion(), true);
					}

				}

				// These seven scripts run on every call for the storage schema, whether or not any
				// upgrade ran. That includes a database already past THIRTYNINE. They run in the
				// order listed, each under "storage/<dialect>/", after all upgrade and config
				// scripts.
				if (schema.equals(STORAGE_MODULE_SCHEMA)) {
					databaseVersionManager.executeScriptFile(schema + "/" + dialectString + "/markOffline.sql");
					databaseVersionManager.executeScriptFile(schema + "/" + dialectString + "/executeMeAlways_storage.sql");
					databaseVersionManager.executeScriptFile(schema + "/" + dialectString + "/enablePRF.sql");
					databaseVersionManager.executeScriptFile(schema + "/" + dialectString + "/privacyAlarm.sql");
					databaseVersionManager.executeScriptFile(schema + "/" + dialectString + "/privacyUnlockConfig.sql");
					databaseVersionManager.executeScriptFile(schema + "/" + dialectString + "/alarmsForPoE&Hardpowered.sql");
					databaseVersionManager.executeScriptFile(schema + "/" + dialectString + "/enableDFS.sql");
				}
				// `HibernateTemplate.execute` passes this value back, and `updateDatabaseSchema`
				// discards it; the work is done entirely through the manager's side effects.
				return null;
			}
		});
	}

	/**
	 * Returns the lowercase text after the last '.'. With no dot, `lastIndexOf` gives -1, which
	 * becomes 0, so the whole string is lowercased. For example, "a.b.H2Dialect" becomes
	 * "h2dialect" and "H2Dialect" also becomes "h2dialect". This name is the dialect folder in
	 * every script path.
	 */
	private String trimDialect(String dialect) {
		int index = dialect.lastIndexOf('.');
		index++;
		return dialect.substring(index).toLowerCase();
	}
}

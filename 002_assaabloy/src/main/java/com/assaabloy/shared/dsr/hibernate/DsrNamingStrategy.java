package com.assaabloy.shared.dsr.hibernate;

import org.hibernate.cfg.DefaultNamingStrategy;

/**
 * Puts a module's prefixes before every table and column name and lower-cases them: with the
 * storage prefixes "assaabloy_core_" and "dsr_", table "logentry" becomes
 * "assaabloy_core_logentry" and column "readbit" becomes "dsr_readbit".
 */
public class DsrNamingStrategy extends DefaultNamingStrategy {

	private static final long serialVersionUID = 1L;

	private final String tablePrefix;

	private final String columnPrefix;

	public DsrNamingStrategy(String tablePrefix, String columnPrefix) {
		this.tablePrefix = tablePrefix;
		this.columnPrefix = columnPrefix;
	}

	public String getTablePrefix() {
		return tablePrefix;
	}

	public String getColumnPrefix() {
		return columnPrefix;
	}

	@Override
	public String classToTableName(String className) {
		return tablePrefix + super.classToTableName(className).toLowerCase();
	}

	@Override
	public String tableName(String tableName) {
		return tablePrefix + tableName.toLowerCase();
	}

	@Override
	public String propertyToColumnName(String propertyName) {
		return columnPrefix + super.propertyToColumnName(propertyName).toLowerCase();
	}

	@Override
	public String columnName(String columnName) {
		return columnPrefix + columnName.toLowerCase();
	}
}

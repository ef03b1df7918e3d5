package com.assaabloy.shared.dsr.upgrade;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables holding credentials, with the columns that are encrypted. Names are given without
 * the module's prefixes. The update binds the value columns first, in order, then the first
 * identifier as text and the second (if any) as an int.
 */
public enum EncryptDBMetaData {

	usercredential("usercredential", new String[] { "id", "ordinal" }, new String[] { "facilitycode", "intvalue", "stringvalue" }),
	sargentuser("sargentuser", new String[] { "id" }, new String[] { "credential" });

	private final String table;

	private final String[] identifiers;

	private final String[] values;

	private EncryptDBMetaData(String table, String[] identifiers, String[] values) {
		this.table = table;
		this.identifiers = identifiers;
		this.values = values;
	}

	public String getSelectSql(String tablePrefix, String columnPrefix) {
		List<String> columns = new ArrayList<String>();
		for (ColumnMetaData column : columnNames(columnPrefix)) {
			columns.add(column.getColumnName());
		}
		return "SELECT " + String.join(", ", columns) + " FROM " + tablePrefix + table;
	}

	public String getUpdateSql(String tablePrefix, String columnPrefix) {
		List<String> assignments = new ArrayList<String>();
		for (String value : values) {
			assignments.add(columnPrefix + value + " = ?");
		}
		List<String> conditions = new ArrayList<String>();
		for (String identifier : identifiers) {
			conditions.add(columnPrefix + identifier + " = ?");
		}
		return "UPDATE " + tablePrefix + table + " SET " + String.join(", ", assignments) + " WHERE "
				+ String.join(" AND ", conditions);
	}

	public ColumnMetaData[] columnNames(String columnPrefix) {
		List<ColumnMetaData> columns = new ArrayList<ColumnMetaData>();
		for (String identifier : identifiers) {
			columns.add(new ColumnMetaData(columnPrefix + identifier, true));
		}
		for (String value : values) {
			columns.add(new ColumnMetaData(columnPrefix + value, false));
		}
		return columns.toArray(new ColumnMetaData[columns.size()]);
	}
}

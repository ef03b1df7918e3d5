package com.assaabloy.shared.dsr.database.migration.common.api;

/**
 * A table column with the Java class its values are read as.
 */
public class Column {

	private final String columnName;

	private final Class<?> javaType;

	public Column(String columnName, Class<?> javaType) {
		this.columnName = columnName;
		this.javaType = javaType;
	}

	public String getColumnName() {
		return columnName;
	}

	public Class<?> getJavaType() {
		return javaType;
	}
}

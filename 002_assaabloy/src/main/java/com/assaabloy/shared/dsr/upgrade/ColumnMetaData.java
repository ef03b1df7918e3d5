package com.assaabloy.shared.dsr.upgrade;

/**
 * A column of a table whose values get encrypted: either an identifier of the row or a value.
 */
public class ColumnMetaData {

	private final String columnName;

	private final boolean identifier;

	public ColumnMetaData(String columnName, boolean identifier) {
		this.columnName = columnName;
		this.identifier = identifier;
	}

	public String getColumnName() {
		return columnName;
	}

	public boolean isIdentifier() {
		return identifier;
	}
}

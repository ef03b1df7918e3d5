package com.assaabloy.shared.dsr.database.migration.common.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A table name with its columns, in the order they were added.
 */
public class Table {

	private final String name;

	private final List<Column> columns = new ArrayList<Column>();

	public Table(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Column[] getColumns() {
		return columns.toArray(new Column[columns.size()]);
	}

	public void addColumn(Column column) {
		columns.add(column);
	}
}

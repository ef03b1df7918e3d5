/*
 * Holds a table prefix and a column prefix and builds physical names by plain concatenation,
 * adding no separator.
 */
package com.assaabloy.shared.dsr.database.migration.manager.api;

import org.springframework.util.Assert;

public class NamingStratergy {

  private String tablePrefix;
  private String columnPrefix;

  public NamingStratergy(String tablePrefix, String columnPrefix) {
    // Spring's Assert.notNull throws IllegalArgumentException on null, but empty prefixes are
    // accepted.
    Assert.notNull(tablePrefix, "tablePrefix cann't be null");
    Assert.notNull(columnPrefix, "columnPrefix cann't be null");

    this.tablePrefix = tablePrefix;
    this.columnPrefix = columnPrefix;
  }

  public String getTablePrefix() {
    return tablePrefix;
  }

  public String getColumnPrefix() {
    return columnPrefix;
  }

  /**
   * Example: with prefix "assaabloy_ipr3_", input "door" yields "assaabloy_ipr3_door".
   */
  public String getTableName(String tableName) {
    Assert.notNull(tableName, "tableName is required");

    return (new StringBuilder(tablePrefix)).append(tableName).toString();
  }

  /**
   * Example: with prefix "dsr_", input "id" yields "dsr_id", the column form used in the raw SQL
   * of the command queue DAO.
   */
  public String getColumnName(String columnName) {
    Assert.notNull(columnName, "columnName is required");

    return (new StringBuilder(columnPrefix)).append(columnName).toString();
  }
}

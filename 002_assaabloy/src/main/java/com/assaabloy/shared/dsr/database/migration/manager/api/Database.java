/*
 * Enumerates the two supported database engines, each pairing a product name with a dialect key,
 * and maps a product name string back to its constant.
 */
package com.assaabloy.shared.dsr.database.migration.manager.api;

public enum Database {
  
  SQLSERVER("Microsoft SQL Server", "sqlserverdialect"),
  POSTGRESQL("PostgreSQL", "postgresqldialect");
  
  private String dialectName;
  private String productName;
  
  
  /**
   * Parameters come as product name, then dialect name, which is the reverse of the field
   * declaration order.
   */
  private Database(String productName, String dialectName) {
    this.dialectName = dialectName;
    this.productName = productName;
  }

  public String getDialectName() {
    return dialectName;
  }

  public String getProductName() {
    return productName;
  }
  
  /**
   * Matching uses exact, case-sensitive equals: "PostgreSQL" gives POSTGRESQL, while "postgresql"
   * or null falls through to the IllegalArgumentException.
   */
  public static Database fromProductName(String productName) {
    for (Database database : Database.values()) {
      if (database.getProductName().equals(productName)) {
        return database;
      }
    }
    
    throw new IllegalArgumentException("Invalid Product Name");
  }
  
  /**
   * Printing a constant gives its product name, e.g. "Microsoft SQL Server" rather than SQLSERVER.
   */
  @Override
  public String toString() {
    return productName;
  }
}

/*
 * Helpers shared by the database command-line tools: a connection check that opens one connection
 * and then closes it, and a label that joins a database description with its URL.
 */
package com.assaabloy.shared.dsr.database;

import com.assaabloy.shared.dsr.database.migration.connection.ConnectionDetail;
import com.assaabloy.shared.dsr.database.migration.connection.api.ConnectionProvider;
import com.assaabloy.shared.dsr.database.migration.connection.api.exception.ConnectionException;
import com.assaabloy.shared.dsr.database.migration.manager.api.Database;

import java.sql.Connection;

import org.springframework.jdbc.support.JdbcUtils;

public class AbstractDatabaseUtil {

  /**
   * Opens a connection only to prove the details work, so a ConnectionException reaches the
   * caller. The finally block closes whatever was opened; Spring's closeConnection ignores null.
   */
  protected static void verifyConnection(ConnectionDetail databaseDetail, ConnectionProvider connectionProvider)
      throws ConnectionException {

    Connection conn = null;
    try {
      conn = connectionProvider.getConnection(databaseDetail);
    } finally {
      JdbcUtils.closeConnection(conn);
    }
  }

  protected String getDisplayInformation(final Database database, final ConnectionDetail detail) {
    StringBuilder stringDetail = new StringBuilder(database.toString());
    stringDetail.append(detail.getUrl());

    return stringDetail.toString();
  }

}

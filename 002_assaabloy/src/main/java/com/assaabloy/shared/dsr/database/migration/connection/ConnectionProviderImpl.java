/*
 * Opens a JDBC connection through DriverManager from the URL and credentials held in a
 * ConnectionDetail, turning any SQLException into a checked ConnectionException.
 */
package com.assaabloy.shared.dsr.database.migration.connection;

import com.assaabloy.shared.dsr.database.migration.connection.api.ConnectionProvider;
import com.assaabloy.shared.dsr.database.migration.connection.api.exception.ConnectionException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The class <ConnectionProviderImpl>.
 */
public class ConnectionProviderImpl implements ConnectionProvider {

	/*
	 * (non-Javadoc)
	 * @see com.assaabloy.shared.dsr.database.migration.connection.api.
	 * ConnectionProvider#getConnection(com.assaabloy.shared.dsr.database.
	 * migration.connection.ConnectionDetail)
	 */
	@Override
	public Connection getConnection(ConnectionDetail detail)
			throws ConnectionException {
		try {
			// Only when both user and password are null is the URL-only overload used; if just one
			// is null, both values are still passed to the three-argument call.
			if (null == detail.getUser() && null == detail.getPassword()) {
				return DriverManager.getConnection(detail.getUrl());
			}
			return DriverManager.getConnection(detail.getUrl(),
					detail.getUser(), detail.getPassword());
		} catch (SQLException e) {
			// The message carries only the URL, not the credentials; the original SQLException is
			// kept as the cause.
			throw new ConnectionException("Unable to connect url : "
					+ detail.getUrl(), e);
		}
	}

}

package com.assaabloy.shared.dsr.database.migration.connection.api;

import com.assaabloy.shared.dsr.database.migration.connection.ConnectionDetail;
import com.assaabloy.shared.dsr.database.migration.connection.api.exception.ConnectionException;

import java.sql.Connection;

/**
 * The interface <ConnectionProvider>.
 */
public interface ConnectionProvider {

	/**
	 * <get connection>.
	 *
	 * @param connectionDetail
	 *            the connection detail
	 * @return sql connection
	 * @throws ConnectionException
	 *             the connection exception
	 */
	Connection getConnection(ConnectionDetail connectionDetail)
			throws ConnectionException;
}

package com.assaabloy.shared.dsr.database.migration.connection.url;

/**
 * The class <PostgresJdbcUrl>.
 */
public class PostgresJdbcUrl extends JdbcUrl {

	/** The host. */
	private String host;

	/** The port. */
	private Integer port;

	/** The database. */
	private String database;

	/**
	 * Instantiates a new postgres jdbc url.
	 *
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param database
	 *            the database
	 */
	public PostgresJdbcUrl(String host, Integer port, String database) {
		// The database is not validated, so null or empty is accepted here and handled in getUrl.
		validateHost(host);
		validatePort(port);
		this.host = host;
		this.port = port;
		this.database = database;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.assaabloy.shared.dsr.database.migration.connection.url.JdbcUrl#getUrl()
	 */
	@Override
	public String getUrl() {
		StringBuilder jdbcUrl = new StringBuilder();
		jdbcUrl.append("jdbc:postgresql://").append(host);
		if (port != null) {
			jdbcUrl.append(":").append(port);
		}
		if (database != null && !database.isEmpty()) {
			jdbcUrl.append("/").append(database);
		}
		return jdbcUrl.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.assaabloy.shared.dsr.database.migration.connection.url.JdbcUrl#getDriver()
	 */
	@Override
	public String getDriver() {
		// Class name of the PostgreSQL JDBC driver, matching the jdbc:postgresql scheme used by
		// getUrl.
		return "org.postgresql.Driver";
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[ Host : ").append(host);
		if (port != null) {
			builder.append(", Port : ").append(port);
		}
		// Unlike getUrl, an empty database is still printed here.
		if (database != null) {
			builder.append(", Database : ").append(database);
		}
		builder.append("]");
		return builder.toString();
	}
}

package com.assaabloy.shared.dsr.database.migration.connection.url;

/**
 * The class <SqlServerJdbcUrl>.
 */
public class SqlServerJdbcUrl extends JdbcUrl {

	/** The host. */
	private String host;

	/** The port. */
	private Integer port;

	/** The instance. */
	private String instance;

	/** The database. */
	private String database;

	/**
	 * Instantiates a new sql server jdbc url.
	 *
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 * @param instance
	 *            the instance
	 * @param database
	 *            the database
	 */
	public SqlServerJdbcUrl(String host, Integer port, String instance,
			String database) {
		validateHost(host);
		validatePort(port);
		this.host = host;
		this.port = port;
		this.instance = instance;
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
		// Uses the jTDS URL scheme, so the jTDS driver from getDriver must be on the classpath.
		jdbcUrl.append("jdbc:jtds:sqlserver://").append(host);
		if (port != null) {
			jdbcUrl.append(":").append(port);
		}
		if (database != null && !database.isEmpty()) {
			jdbcUrl.append("/").append(database);
		}
		if (instance != null && !instance.isEmpty()) {
			jdbcUrl.append(";instance=").append(instance);
		}
		// Always appended, with a trailing semicolon. jTDS then sends String parameters as
		// non-Unicode values.
		jdbcUrl.append(";sendStringParametersAsUnicode=false;");
		return jdbcUrl.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.assaabloy.shared.dsr.database.migration.connection.url.JdbcUrl#getDriver()
	 */
	@Override
	public String getDriver() {
		return "net.sourceforge.jtds.jdbc.Driver";
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[ Host : ").append(host);
		if (port != null) {
			builder.append(", Port : ").append(port);
		}
		// Unlike getUrl, an empty instance or database is still printed.
		if (instance != null) {
			builder.append(", Instance : ").append(instance);
		}
		if (database != null) {
			builder.append(", Database : ").append(database);
		}
		builder.append("]");
		return builder.toString();
	}
}

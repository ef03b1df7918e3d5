package com.assaabloy.shared.dsr.database.migration.connection.url;

import org.springframework.util.Assert;

/**
 * The class <JdbcUrl>.
 */
public abstract class JdbcUrl {

	/**
	 * Gets the url.
	 *
	 * @return the url
	 */
	public abstract String getUrl();

	/**
	 * Gets the driver.
	 *
	 * @return the driver
	 */
	public abstract String getDriver();

	/**
	 * Validate host.
	 *
	 * @param host
	 *            the host
	 */
	protected void validateHost(String host) {
		// Spring's Assert throws IllegalArgumentException, like the port check. An empty host
		// still passes.
		Assert.notNull(host, "host cann't be null");
	}

	/**
	 * Validate url.
	 *
	 * @param jdbcUrl
	 *            the jdbc url
	 */
	protected void validateUrl(String jdbcUrl) {
		Assert.notNull(jdbcUrl, "Jdbc Connection URL cann't be null");
	}

	/**
	 * Validate port.
	 *
	 * @param port
	 *            the port
	 */
	protected void validatePort(Integer port) {
		// A null port is allowed, and subclasses then leave the port out of the URL. Only zero and
		// negatives are rejected; there is no upper bound.
		if (port == null) {
			// No action required
		} else if (port < 1) {
			throw new IllegalArgumentException(
					"port number can't be zero or negative number");
		}
	}
}

package com.assaabloy.shared.dsr.database.migration.connection;

/**
 * Where and as whom to connect: a JDBC URL, a user and a password (either may be null).
 */
public class ConnectionDetail {

	private final String url;

	private final String user;

	private final String password;

	public ConnectionDetail(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}

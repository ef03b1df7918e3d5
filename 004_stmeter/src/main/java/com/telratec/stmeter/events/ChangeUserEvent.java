package com.telratec.stmeter.events;

/**
 * A user logged in (or "No user login" after a lock or logout).
 */
public class ChangeUserEvent {

	public final String user;
	public final boolean isAdmin;

	public ChangeUserEvent(String user, boolean isAdmin) {
		this.user = user;
		this.isAdmin = isAdmin;
	}
}

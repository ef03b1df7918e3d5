package com.telratec.stmeter.events;

/**
 * Tells the views whether the logged in user is an administrator.
 */
public class AdminLoggedInOrOutEvent {

	public final boolean adminIsLoggedIn;

	public AdminLoggedInOrOutEvent(boolean adminIsLoggedIn) {
		this.adminIsLoggedIn = adminIsLoggedIn;
	}
}

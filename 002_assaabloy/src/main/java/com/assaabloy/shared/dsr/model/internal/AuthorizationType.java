package com.assaabloy.shared.dsr.model.internal;

/**
 * What an authorization grants its users at a door: access, or waking the lock up (its users are
 * the lock's communication users).
 */
public enum AuthorizationType {
	ACCESS,
	WAKEUP
}

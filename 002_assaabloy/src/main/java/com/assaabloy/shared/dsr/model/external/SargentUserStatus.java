package com.assaabloy.shared.dsr.model.external;

/**
 * Whether a user stored for a lock has reached the lock.
 */
public enum SargentUserStatus {
	PENDING,
	SYNCHRONIZED,
	DELETED;

	public String value() {
		return name();
	}
}

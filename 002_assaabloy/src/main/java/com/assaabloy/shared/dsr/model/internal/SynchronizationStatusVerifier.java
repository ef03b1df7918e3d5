package com.assaabloy.shared.dsr.model.internal;

/**
 * Whether events and messages of a door may be passed on.
 */
public final class SynchronizationStatusVerifier {

	private SynchronizationStatusVerifier() {
	}

	/**
	 * Only confirmed doors publish their events; a door not known (null) publishes none.
	 */
	public static boolean isSendEventOrMessageAllowed(Door door) {
		return door != null && door.isConfirmed();
	}
}

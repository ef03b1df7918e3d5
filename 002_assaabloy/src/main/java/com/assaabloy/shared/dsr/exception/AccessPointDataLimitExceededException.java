package com.assaabloy.shared.dsr.exception;

/**
 * A lock has no room left for more data, such as users.
 */
public class AccessPointDataLimitExceededException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AccessPointDataLimitExceededException(String accessPointId, String cause) {
		super("Door " + accessPointId + ": " + cause);
	}
}

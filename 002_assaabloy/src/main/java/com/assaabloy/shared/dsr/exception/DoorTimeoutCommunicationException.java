/*
 * Reports a lock that did not answer in time, with a message built from the door id and either an
 * optional error reason or the handshake's crypto algorithm; only the reason form keeps a reason
 * for getErrorReason.
 */
package com.assaabloy.shared.dsr.exception;

import com.assaabloy.shared.dsr.model.internal.endpoint.CryptoAlgorithm;

/**
 * A lock did not answer in time.
 */
public class DoorTimeoutCommunicationException extends DoorCommunicationException {

	private static final long serialVersionUID = 1L;

	private final DoorCommunicationErrorReason errorReason;

	public DoorTimeoutCommunicationException(String accessPointId) {
		// The cast picks the reason constructor over the CryptoAlgorithm one, since a bare null
		// would match both.
		this(accessPointId, (DoorCommunicationErrorReason) null);
	}

	public DoorTimeoutCommunicationException(String accessPointId, DoorCommunicationErrorReason errorReason) {
		// A null reason adds nothing to the message; door "7" with ERROR gives "Door 7 did not
		// answer in time (ERROR)".
		super("Door " + accessPointId + " did not answer in time" + (errorReason == null ? "" : " (" + errorReason + ")"));
		this.errorReason = errorReason;
	}

	/**
	 * @param cryptoAlgorithm the algorithm the unanswered handshake was sent with
	 */
	public DoorTimeoutCommunicationException(String accessPointId, CryptoAlgorithm cryptoAlgorithm) {
		super("Door " + accessPointId + " did not answer the handshake sent with " + cryptoAlgorithm);
		this.errorReason = null;
	}

	public DoorCommunicationErrorReason getErrorReason() {
		return errorReason;
	}
}

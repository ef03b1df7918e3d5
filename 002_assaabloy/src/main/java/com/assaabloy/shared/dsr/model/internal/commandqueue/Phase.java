package com.assaabloy.shared.dsr.model.internal.commandqueue;

/**
 * When a queued command runs: the queue is served in ascending phase order. The stored value is
 * phase(), which equals the ordinal, so queries may bind either.
 */
public enum Phase {
	EMERGENCY, NORMAL;

	public int phase() {
		return ordinal();
	}
}

package com.assaabloy.shared.dsr.model.internal;

/**
 * How far a door's stored configuration matches the lock; stored as the constant's name.
 */
public enum SynchronizationStatus {
	SYNCHRONIZED, DISABLED, OUT_OF_SYNC, OUT_OF_SYNC_INTERNAL, OUT_OF_SYNC_COMM
}

package com.assaabloy.shared.dsr.model.internal;

/**
 * How a door became known: added by hand, or registered when its lock called in.
 */
public enum DoorOrigin {
	MANUAL,
	AUTO_WAKEUP
}

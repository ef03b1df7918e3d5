package com.assaabloy.shared.dsr.modules;

/**
 * The state a door is put into when it rests.
 */
public enum DoorRestState {
	DOORSTATE_OPEN,
	DOORSTATE_CLOSED_UNLOCKED,
	DOORSTATE_CLOSED_LOCKED,
	DOORSTATE_CLOSED_SECURED
}

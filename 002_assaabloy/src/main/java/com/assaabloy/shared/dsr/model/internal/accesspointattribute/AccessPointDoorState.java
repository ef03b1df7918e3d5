package com.assaabloy.shared.dsr.model.internal.accesspointattribute;

/**
 * The state of a door's leaf as its lock reports it.
 */
public enum AccessPointDoorState {
	NONE,
	CLOSED,
	OPEN,
	FORCED_OPEN,
	DOOR_HELD
}

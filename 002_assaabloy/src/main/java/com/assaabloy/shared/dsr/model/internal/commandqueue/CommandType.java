package com.assaabloy.shared.dsr.model.internal.commandqueue;

/**
 * The kind of a queued command; stored as the constant's name.
 */
public enum CommandType {
	REMOVE_USER, FETCH_DOOR_ACCESS_LOCK
}

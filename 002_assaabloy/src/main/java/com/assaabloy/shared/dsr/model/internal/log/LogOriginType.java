package com.assaabloy.shared.dsr.model.internal.log;

/**
 * What produced a log entry; stored as the constant's name.
 */
public enum LogOriginType {
	CONTROLLER, DOOR, DSR
}

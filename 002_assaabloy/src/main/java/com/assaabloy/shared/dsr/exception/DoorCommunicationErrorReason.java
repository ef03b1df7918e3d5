package com.assaabloy.shared.dsr.exception;

/**
 * Why talking to a lock failed, where the caller acts on it.
 */
public enum DoorCommunicationErrorReason {
	/** The lock answered with an error. */
	ERROR,
	/** The lock has no credential controller hardware. */
	NO_HARDWARE_FOR_CC,
	/** The lock is between two steps of a firmware upgrade. */
	INTERMEDIATE_FW_UPGRADE
}

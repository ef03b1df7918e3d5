package com.assaabloy.shared.dsr.model.internal;

/**
 * The steps of a board serial number change.
 */
public enum BoardSerialNumberBitStatus {
	WRITE_SERIAL_NUMBER,
	RESET
}

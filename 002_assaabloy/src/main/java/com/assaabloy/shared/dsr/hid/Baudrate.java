package com.assaabloy.shared.dsr.hid;

/**
 * The speeds of the serial line between a lock and the reader behind it.
 */
public enum Baudrate {
	BAUDRATE_9600,
	BAUDRATE_115200
}

package com.assaabloy.shared.dsr.model.internal;

/**
 * The serial number written on a lock's board.
 */
public class BoardSerialNumber {

	private final String serialNumber;

	public BoardSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
}

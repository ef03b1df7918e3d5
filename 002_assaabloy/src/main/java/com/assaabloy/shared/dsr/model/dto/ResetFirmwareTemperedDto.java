package com.assaabloy.shared.dsr.model.dto;

/**
 * The firmware-tampered flag to write to a lock ("1" or "0").
 */
public class ResetFirmwareTemperedDto {

	private final String isFirmwareTempered;

	public ResetFirmwareTemperedDto(String isFirmwareTempered) {
		this.isFirmwareTempered = isFirmwareTempered;
	}

	public String getIsFirmwareTempered() {
		return isFirmwareTempered;
	}
}

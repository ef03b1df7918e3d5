package com.assaabloy.shared.dsr.model.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A radio firmware upgrade of a DPAC lock.
 */
@Getter
@Setter
public class DpacRadioFirmwareUpgradeDto {

	private String radioFirmwareVersion;
}

package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;

/**
 * Builds the commands that put a door's users and time zones into its lock. The lock's own
 * communication user sits at a position that depends on the firmware's maker.
 */
public class UpdateUserTimeZoneCommands {

	private final SargentDataModelRepository sargentDataModelRepository;
	private final AccessPointModeHandler accessPointModeHandler;
	private final String middlewareDoorId;
	private SerialNumber.TargetCompany firmwareManufacturer;
	private String fwVersion;

	public UpdateUserTimeZoneCommands(SargentDataModelRepository sargentDataModelRepository, AccessPointModeHandler accessPointModeHandler,
	        String middlewareDoorId, SerialNumber.TargetCompany firmwareManufacturer) {
		this.sargentDataModelRepository = sargentDataModelRepository;
		this.accessPointModeHandler = accessPointModeHandler;
		this.middlewareDoorId = middlewareDoorId;
		this.firmwareManufacturer = firmwareManufacturer;
	}

	public void setFirmwareManufacturer(SerialNumber.TargetCompany firmwareManufacturer) {
		this.firmwareManufacturer = firmwareManufacturer;
	}

	public void setFwVersion(String fwVersion) {
		this.fwVersion = fwVersion;
	}

	/**
	 * The position of the lock's communication user: PERSONA firmware keeps it at
	 * {@link SargentDoorModule#PERSONA_COMM_USER_POS}, any other at
	 * {@link SargentDoorModule#SARGENT_COMM_USER_POS}.
	 */
	public int getDefaultCommUserPosition() {
		return firmwareManufacturer == SerialNumber.TargetCompany.PERSONA ? SargentDoorModule.PERSONA_COMM_USER_POS
		        : SargentDoorModule.SARGENT_COMM_USER_POS;
	}
}

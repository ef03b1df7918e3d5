package com.assaabloy.shared.dsr.model.internal;

/**
 * What is known of a door's lock. The declaration order is the order the door module reads them
 * in: the serial numbers and the firmware version first, since other reads depend on them.
 */
public enum AccessPointAttribute {
	SERIAL_NUMBER,
	SERIAL_NUMBER_INTERNAL,
	FIRMWARE_VERSION,
	FIRMWARE_VERSION_INPROGRESS,
	FIRMWARE_TAMPERED,
	LOCK_STATE,
	DOOR_STATE,
	DESCRIPTION,
	BATTERY_LEVEL,
	BATTERY_STATUS,
	DC_VOLTAGE,
	COIN_CELL_VOLTAGE,
	SCHEDULER_TYPE,
	EXPECTED_ONLINE_TIME,
	RADIO_FIRMWARE_VERSION,
	NETWORK_RSSI,
	NETWORK_SSID,
	NETWORK_SECURITY_TYPE,
	CC_FIRMWARE_VERSION,
	CC_HARDWARE_VERSION,
	CC_SERIAL_NUMBER,
	READER_SAM_REVISION,
	READER_CORE_REVISION,
	/** The expiry date of the radio's CA and client certificates (dd/MM/yyyy), empty when it holds none. */
	RADIO_CA_CERTIFICATE_EXPIRY,
	RADIO_CLIENT_CERTIFICATE_EXPIRY
}

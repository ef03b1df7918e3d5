package com.assaabloy.shared.dsr.model.internal;

/**
 * Where a firmware upgrade of a door's lock stands.
 */
public enum FirmwareUpgradeStatus {
	INITIATED,
	INPROGRESS,
	UPLOAD_SUCCESS,
	SUCCESS,
	FAILED
}

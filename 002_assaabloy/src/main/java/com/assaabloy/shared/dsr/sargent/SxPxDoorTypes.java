package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * The door types this module drives: SxPx R3 locks on batteries, and powered ones (PoE or
 * external power). A lock's serial number tells which it is.
 */
public final class SxPxDoorTypes {

	private SxPxDoorTypes() {
	}

	public static List<DoorType> getAllSupportedDoorTypes() {
		List<DoorType> doorTypes = new ArrayList<>();
		for (String doorTypeId : new String[] { SerialNumber.BATTERY_POWERED_DOOR_TYPE_ID, SerialNumber.POWERED_DOOR_TYPE_ID }) {
			DoorType doorType = new DoorType();
			doorType.setDoorTypeId(doorTypeId);
			doorTypes.add(doorType);
		}
		return doorTypes;
	}
}

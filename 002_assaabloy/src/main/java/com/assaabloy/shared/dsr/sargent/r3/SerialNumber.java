package com.assaabloy.shared.dsr.sargent.r3;

import com.assaabloy.shared.dsr.model.internal.DoorType;

import org.apache.commons.lang3.StringUtils;

/**
 * A lock serial number and what it tells: how the lock is powered (character 4: 'P' PoE, 'X'
 * external power, anything else batteries), which door type that makes, and the board
 * (character 5: 'S' or 'E' for a Persona board). Characters 12 and 13 hold the human interface
 * code in hex.
 */
public class SerialNumber {
    /** The door type of battery powered locks. */
    public static final String BATTERY_POWERED_DOOR_TYPE_ID = "10DB8041-403D-45AA-BD6E-ADD3CC9DE58A";
    /** The door type of PoE and externally powered locks. */
    public static final String POWERED_DOOR_TYPE_ID = "7A1E6C52-2F0B-4C1D-9E43-8B5D0F6A2C17";
    static final int POWER_POSITION = 4;
    static final int BOARD_POSITION = 5;

    private final String serialNumber;
    private final Power power;
    private final DoorType doorType;

    public enum Power {
        POE,
        EXTERNAL_POWER,
        BATTERIES
    }

    public enum TargetCompany {
        SARGENT,
        PERSONA
    }

    public enum FirmwareVersionType {
        CURRENT,
        LEGACY
    }

    SerialNumber(String serialNumber, Power power) {
        this.serialNumber = serialNumber;
        this.power = power;
        this.doorType = new DoorType();
        doorType.setDoorTypeId(power == Power.BATTERIES ? BATTERY_POWERED_DOOR_TYPE_ID : POWERED_DOOR_TYPE_ID);
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Power getPower() {
        return power;
    }

    public DoorType getDoorType() {
        return doorType;
    }

    public TargetCompany getTargetCompany() {
        char board = serialNumber.charAt(BOARD_POSITION);
        return board == 'S' || board == 'E' ? TargetCompany.PERSONA : TargetCompany.SARGENT;
    }

    /**
     * Who made the firmware: SARGENT when the version holds "sx"; for current firmware ("cx")
     * the board decides; otherwise PERSONA. Null for no version.
     */
    public TargetCompany firmwareManufacturer(String firmwareVersion) {
        if (firmwareVersion == null) {
            return null;
        }
        if (StringUtils.containsIgnoreCase(firmwareVersion, "sx")) {
            return TargetCompany.SARGENT;
        }
        return FIRMWARE.findFirmwareVersionType(firmwareVersion) == FirmwareVersionType.CURRENT ? getTargetCompany()
                : TargetCompany.PERSONA;
    }

    @Override
    public String toString() {
        return serialNumber;
    }
}

/*
 * Maps two-digit hex human-interface codes to display labels and back, and tests lock serial
 * numbers for interface and board types. Lookups by label or code go through a map built lazily
 * from every constant on first use. Each serial check reads the two hex characters at positions 12
 * and 13 as one byte and tests it against a bit mask. getBoardType combines these tests with the
 * character at position 5 and a flag to pick a board type.
 */
package com.assaabloy.shared.dsr.sargent.util;

import com.assaabloy.shared.dsr.model.external.ReaderFirmwareInfo;
import com.assaabloy.shared.dsr.sargent.hid.HidFileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public enum HumanInterface {
	
	KEYPAD("01","Keypad"),
	PROX("02","Prox"),
	ICLASS("04","iClass"),
	MAGNETIC_CARD("08","Magnetic Card Reader"),
	BIOMETRICS("10","Biometrics Reader"),
	MULTICLASS("20", String.format("%1$s Reader", "multiCLASS")), 

	
	/**
	 * Combined codes are the bitwise OR of the single-interface codes, e.g. keypad 0x01 | mag card
	 * 0x08 = 0x09.
	 */
	KEYPAD_PROX("03","Keypad and Prox"),
	REPLACEMENT_CONTROLLER("00", "Replacement"),
	KEYPAD_ICLASS("05","Keypad and iClass"),
	KEYPAD_MAGCARD("09","Keypad and Mag Card Reader"),
	KEYPAD_PROX_MAGCARD("0B", "Keypad, Prox and Mag Card Reader"),
	ICLASS_MAGCARD("0C","iClass and Mag Card Reader"),
	KEYPAD_ICLASS_MAGCARD("0D","Keypad, iClass and Mag Card Reader"),
	KEYPAD_ICLASS_BIOMETRICS("13","Keypad, Prox and Biometrics"),
	KEYPAD_MULTICLASS("21", String.format("Keypad, %1$s Reader", "multiCLASS")),
	MAG_CARD_AND_MULTICLASS("28", String.format("Mag Card and %1$s Reader", "multiCLASS")),
	KEYPAD_MAGCARD_MULTICLASS("29", String.format("Keypad, Magcard and %1$s reader", "multiCLASS")),
	CREDENTIAL_CONTROLLER("61", String.format("Keypad, Credential Controller and %1$s reader ", "multiCLASS")),
	BD_KEYPAD_PN_UNIT("E1", String.format("BD, Keypad, Credential Controller and %1$s reader ", "multiCLASS")),
	BD_PN_UNIT("E0", String.format("BD,Credential Controller and %1$s reader ", "multiCLASS"))
	
	; 
	
	private static final int HEX_BASE = 16;
	private static final int HUMAN_INTERFACE_END_INDEX = 14; //exclusive
	private static final int HUMAN_INTERFACE_START_INDEX = 12;
	private static final int SERIAL_NUMBER_MAX_LENGTH = 14;
	private static final int ICLASS_HUMAN_INTERFACE_QUALIFIER = 0x04;
	private static final int CREDENTIAL_CONTROLLER_HUMAN_INTERFACE_QUALIFIER = 0x40;
	private static final int MUTICLASS_HUMAN_INTERFACE_QUALIFIER = 0x60;
	private static final int BD_HUMAN_INTERFACE_QUALIFIER = 0x80;
	private static final int PROX_HUMAN_INTERFACE_QUALIFIER = 0x02;
	private static final int MAG_CARD_AND_MULTICLASS_QUALIFIER = 0x28;
	private static final int MAG_CARD_AND_MULTICLASS_AND_KEYPAD_QUALIFIER = 0x29;
	private static final int MULTICLASS_QUALIFIER = 0x20;
	/**
	 * Stays null until the first lookup; volatile so a thread that sees the reference also sees
	 * the fully filled map.
	 */
	private static volatile Map<String, HumanInterface> humanInterfaces;
	private final String code;
	private final String label;
	private static final String MANUFACTURER_FLEXTRONICS = "f";

	private HumanInterface(String code, String label) {
		this.code = code;
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Accepts either a label or a code because both are keys in one map; keys are case sensitive,
	 * so "0b" misses "0B", and an unknown key returns null.
	 */
	public static HumanInterface getHumanInterfaceFromLabelOrCode(String label) {
		if (humanInterfaces == null) {
			initHumanInterfacesMap();
		}
		return humanInterfaces.get(label);
	}

	/**
	 * Fills a local map and assigns the field only at the end, so readers never see it half built;
	 * concurrent first calls may each build one, and the last assignment wins.
	 */
	private static void initHumanInterfacesMap() {
		Map<String, HumanInterface> map = new HashMap<String,HumanInterface>();
		for (HumanInterface type : HumanInterface.values()) {
			map.put(type.label,type);
			map.put(type.code, type);
		}
		humanInterfaces = map;
	}

	/**
	 * Returns a new list on each call, in declaration order.
	 */
	public static List<String> labels() {
		List<String> labels = new ArrayList<String>();
		for (HumanInterface val : HumanInterface.values()) {
			labels.add(val.label);
		}
		return labels;
	}

	/**
	 * Mask 0x60 matches either bit 0x20 or 0x40, so code 0x61 and code 0x21 both pass.
	 */
	public static boolean islockHumanInterfaceMulticlassType(String serialNumber) {
		return ishumanInterfaceMatchesQualifier(serialNumber,MUTICLASS_HUMAN_INTERFACE_QUALIFIER);
	}
	
	public static boolean islockHumanInterfaceMagAndMulitclassType(String serialNumber) {
		return ishumanInterfaceMatchesQualifier(serialNumber,MAG_CARD_AND_MULTICLASS_QUALIFIER);
	}
	
	public static boolean islockHumanInterfaceMagAndMulitclassAndKeypadType(String serialNumber) {
		return ishumanInterfaceMatchesQualifier(serialNumber,MAG_CARD_AND_MULTICLASS_AND_KEYPAD_QUALIFIER);
	}
	
	public static boolean islockHumanInterfaceMulitclassOnlyType(String serialNumber) {
		return ishumanInterfaceMatchesQualifier(serialNumber,MULTICLASS_QUALIFIER);
	}

	/**
	 * Any shared bit is enough: characters "21" give byte 0x21, and 0x21 & 0x28 = 0x20 is nonzero,
	 * so this returns true for mask 0x28. Blank serials, or serials shorter than 14 characters,
	 * return false before the substring is taken.
	 */
	private static boolean ishumanInterfaceMatchesQualifier(String serialNumber, int humanInterfaceTypeQualifier) {
		return ( HidFileUtil.isNotBlank(serialNumber) &&
				  serialNumber.length() >= SERIAL_NUMBER_MAX_LENGTH &&
				  (0 != (humanInterfaceTypeQualifier & HexStringUtils.toByteArray(serialNumber.substring(HUMAN_INTERFACE_START_INDEX,HUMAN_INTERFACE_END_INDEX))[0])));
	}
	public static boolean islockHumanInterfaceCredentialControllerType(String serialNumber) {
		return ishumanInterfaceMatchesQualifier(serialNumber,CREDENTIAL_CONTROLLER_HUMAN_INTERFACE_QUALIFIER);
	}
	
	/**
	 * Compares the first character, lowercased, with the constant; short or blank serials leave
	 * the empty string and so return false.
	 */
	public static boolean isManufactureTypeInterfaceFlextronics(String serialNumber) {
		String manfType = StringUtils.EMPTY;
		if (HidFileUtil.isNotBlank(serialNumber) && serialNumber.length() >= SERIAL_NUMBER_MAX_LENGTH){
			manfType = serialNumber.substring(0, 1).toLowerCase();
		}
		return MANUFACTURER_FLEXTRONICS.equals(manfType);
	}
	
	
	public static boolean islockHumanInterfaceBDType(String serialNumber) {
		return ishumanInterfaceMatchesQualifier(serialNumber,BD_HUMAN_INTERFACE_QUALIFIER);
	}
	
	// 16 character serial, index range is 0-15
	// the character at index 5 identifies the company
	public static ReaderFirmwareInfo.BoardType getBoardType(String serialNumber, boolean mkII) {
		// Any length other than 16 short-circuits to IN, which also guarantees the 14-character
		// minimum of the checks below.
		if (StringUtils.isEmpty(serialNumber) || serialNumber.length() != 16) {
			return ReaderFirmwareInfo.BoardType.IN;
		}
		ReaderFirmwareInfo.BoardType boartType = null;
		String targetCompany  = serialNumber.substring(5, 6);
		System.out.println(targetCompany);
		// The flag wins over everything else and gives PN without reading the serial.
		if (mkII) {
			boartType = ReaderFirmwareInfo.BoardType.PN;
		} else if (targetCompany.equals("S")
				&& HumanInterface
						.islockHumanInterfaceMagAndMulitclassType(serialNumber) && HumanInterface
						.islockHumanInterfaceMagAndMulitclassAndKeypadType(serialNumber)) {
			// A byte that passes the 0x28 test also passes 0x29, so this branch is decided by bits
			// 0x28; e.g. "S" at position 5 with "08" at 12–13 gives PX.
			boartType = ReaderFirmwareInfo.BoardType.PX;
		} else if(HumanInterface.islockHumanInterfaceMulitclassOnlyType(serialNumber)) {

			boartType = ReaderFirmwareInfo.BoardType.IN;
		}
		// Null when the flag is false and none of the branches above matches, e.g. a byte of 0x01
		// with a company character other than "S".
		return boartType;
	}
}

package com.telratec.stmeter.devices.deviceSpecs;

import com.telratec.stmeter.devices.deviceSpecs.lcr.DeviceSpecLCR;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The instruments the application offers. The main window picks the template by the name:
 * "ST28.." LCR meters, "ST28.._ST177x" an LCR meter with an external DC bias source (ST1771 or
 * ST1778A on a second port), "ST25.." milliohm meters, "ST9201.." hipot testers.
 */
public class DeviceSpecs {

	/** Specs by device name; every plain LCR meter name has its DeviceSpecLCR. */
	public static final Map<String, Object> deviceSpecMap = new LinkedHashMap<>();

	private static final List<String> devicesWithoutSpecs = List.of("ST2830_ST177x", "ST2515", "ST9201", "ST9201S");

	static {
		deviceSpecMap.put("ST2826", new DeviceSpecLCR(5e6));
		deviceSpecMap.put("ST2827", new DeviceSpecLCR(1e6));
		deviceSpecMap.put("ST2830", new DeviceSpecLCR(1e5));
	}

	/**
	 * @return the names of all devices, LCR meters first.
	 */
	public static Collection<String> getAllDevicesList() {
		List<String> devices = new ArrayList<>(deviceSpecMap.keySet());
		devices.addAll(devicesWithoutSpecs);
		return devices;
	}
}

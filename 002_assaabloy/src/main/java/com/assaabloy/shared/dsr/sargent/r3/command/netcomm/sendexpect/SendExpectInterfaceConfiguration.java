/*
 * Reads the send/expect timeouts and connection settings from a DsrProperties object that each
 * instance creates for itself. Every integer getter builds its key as dsr.sendexpect. plus the
 * setting's name and passes its own default. Each getter asks the properties object again on every
 * call, and none stores a result in this class.
 */
package com.assaabloy.shared.dsr.sargent.r3.command.netcomm.sendexpect;

import com.assaabloy.shared.dsr.util.DsrProperties;

/**
 * The timeouts (seconds) and connection settings of the send/expect scripts that drive a lock's
 * radio. Each is the setting dsr.sendexpect.NAME, or its default.
 */
public class SendExpectInterfaceConfiguration {

	private final DsrProperties properties = new DsrProperties();

	/**
	 * Prefixes the name, so get("port", 443) looks up dsr.sendexpect.port and passes 443 as the
	 * default.
	 */
	private int get(String name, int defaultValue) {
		return properties.getInteger("dsr.sendexpect." + name, defaultValue);
	}

	public int getFirmwareUpgradeTimeout() {
		return get("firmwareUpgradeTimeout", 600);
	}

	public int getRadioConfigurationCommandTimeout() {
		return get("radioConfigurationCommandTimeout", 10);
	}

	public int getFastCommandTimeout() {
		return get("fastCommandTimeout", 2);
	}

	public int getNetworkConnectTimeout() {
		return get("networkConnectTimeout", 60);
	}

	public int getGeneralRadioCommandTimeout() {
		return get("generalRadioCommandTimeout", 5);
	}

	public int getRadioShutdownTimeout() {
		return get("radioShutdownTimeout", 10);
	}

	public int getRadioStartTimeout() {
		return get("radioStartTimeout", 30);
	}

	public int getFirmwareUpgradeDelayTime() {
		return get("firmwareUpgradeDelayTime", 5);
	}

	public int getFirmwareUpgradeDelayTimeExtended() {
		return get("firmwareUpgradeDelayTimeExtended", 20);
	}

	public int getSendFileTimeout() {
		return get("sendFileTimeout", 120);
	}

	public int getRadioShutdownAfterFwUpgradeTimeout() {
		return get("radioShutdownAfterFwUpgradeTimeout", 60);
	}

	/**
	 * This reads the full key directly instead of going through get, because get only yields
	 * integers; the default is false.
	 */
	public boolean isSSLEnable() {
		return properties.getBoolean("dsr.sendexpect.sslEnable", false);
	}

	public int getPort() {
		return get("port", 443);
	}

	/**
	 * This also bypasses get because the value is a string; the default is the relative name
	 * certificates.
	 */
	public String getCertificatePathDirectory() {
		return properties.getProperty("dsr.sendexpect.certificatePathDirectory", "certificates");
	}
}

package com.assaabloy.shared.dsr.hid;

/**
 * How the tunnel to the reader behind a lock is opened.
 */
public enum ProxTunnelModeSettings {
	NORMAL,
	TOGGLE,
	EXCLA;

	/**
	 * The mode used when the caller names none: the system property dsr.hid.tunnel.mode, EXCLA when
	 * unset.
	 */
	public static ProxTunnelModeSettings getMode() {
		return valueOf(System.getProperty("dsr.hid.tunnel.mode", EXCLA.name()));
	}
}

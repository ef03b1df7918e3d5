package com.assaabloy.shared.dsr.model.internal;

import lombok.Getter;
import lombok.Setter;

/**
 * The wireless network a lock's radio joins, and the host it reports to.
 */
@Getter
@Setter
public class NetworkProfile {

	private String ssid;
	private SecurityType securityType;
	private String passKey;
	private int wepAuthMode;
	private String eapPhase2;
	private String eapUsername;
	private String eapPassword;
	private String ipAddr;
	private int port;
	private String hostName;

	/**
	 * The network's security, with the radio's authentication code for it.
	 */
	public enum SecurityType {
		WEP_64(1),
		WEP_128(1),
		WPA_PERSONAL_AES(2),
		WPA_PERSONAL_TKIP(2),
		WPA_2_PERSONAL_AES(2),
		WPA_2_PERSONAL_TKIP(2),
		WPA_2_PERSONAL_AES_TKIP(2),
		WPA_2_ENTERPRISE_PEAP(3),
		WPA_ENTERPRISE_PEAP(3),
		WPA_2_ENTERPRISE_EAP_TLS(3),
		WPA_ENTERPRISE_EAP_TLS(3),
		WPA_2_ENTERPRISE_EAP_TTLS(3),
		WPA_ENTERPRISE_EAP_TTLS(3);

		private final int auth;

		SecurityType(int auth) {
			this.auth = auth;
		}

		public int getAuth() {
			return auth;
		}
	}
}

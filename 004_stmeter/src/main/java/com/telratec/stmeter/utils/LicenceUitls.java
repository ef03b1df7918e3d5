package com.telratec.stmeter.utils;

/**
 * The licence check. The code that uses it stores one key (setting "key") and asks only whether
 * that key is valid; how a valid key is made is not part of this program, and no key is issued
 * with it. So the check refuses every key: the application runs with its device area disabled
 * until a valid licence can be had.
 */
public class LicenceUitls {

	/**
	 * @param key the stored or entered licence key, may be null.
	 * @return true only for a valid licence key; no key is valid here.
	 */
	public static boolean checkLicence(String key) {
		return false;
	}
}

package com.assaabloy.shared.dsr.sargent.model;

/**
 * Which credential a magnetic-stripe user is written to a lock as (setting
 * dsr.custom.magnetic.reader.value).
 */
public enum CustomMagReaderFlag {
	MAG,
	CSCARD,
	MAG_AND_CSCARD;

	/**
	 * @return the flag of this name, or null for any other value
	 */
	public static CustomMagReaderFlag valueToEnum(String value) {
		for (CustomMagReaderFlag flag : values()) {
			if (flag.name().equals(value)) {
				return flag;
			}
		}
		return null;
	}
}

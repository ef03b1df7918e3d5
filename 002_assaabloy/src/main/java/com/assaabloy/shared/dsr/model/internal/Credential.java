package com.assaabloy.shared.dsr.model.internal;

import lombok.Getter;
import lombok.Setter;

/**
 * One credential of a user: its format, facility code, value, and its place among the user's
 * credentials.
 */
@Getter
@Setter
public class Credential {

	private CredentialFormat format;
	private Integer facilityCode;
	private Integer ordinal;
	private CredentialValue value;

	/**
	 * The value as text: the text value when there is one, else the number.
	 */
	public String getCredentialValueAsString() {
		return value.getStringValue() != null ? value.getStringValue() : String.valueOf(value.getIntValue());
	}
}

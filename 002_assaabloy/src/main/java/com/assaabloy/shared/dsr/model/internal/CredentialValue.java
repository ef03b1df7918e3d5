package com.assaabloy.shared.dsr.model.internal;

import lombok.Getter;
import lombok.Setter;

/**
 * A credential's value: a number or a text.
 */
@Getter
@Setter
public class CredentialValue {

	private Long intValue;
	private String stringValue;
}

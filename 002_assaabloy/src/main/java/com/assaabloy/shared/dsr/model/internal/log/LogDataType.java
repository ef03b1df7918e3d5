/*
 * Holds one log value in one of two nullable columns: each constructor fills either intValue or
 * stringValue and leaves the other null.
 */
package com.assaabloy.shared.dsr.model.internal.log;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

/**
 * A log data value: a number or a text.
 */
@Embeddable
@Getter
@Setter
public class LogDataType implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "intvalue")
	private Long intValue;

	/**
	 * The column is declared 1024 characters long.
	 */
	@Column(name = "stringvalue", length = 1024)
	private String stringValue;

	protected LogDataType() {
	}

	public LogDataType(Long intValue) {
		this.intValue = intValue;
	}

	public LogDataType(String stringValue) {
		this.stringValue = stringValue;
	}

	@Override
	public String toString() {
		// A number takes precedence over text: intValue 7 gives "7", and if neither value is set
		// the result is null.
		return intValue != null ? String.valueOf(intValue) : stringValue;
	}
}

/*
 * An embeddable name-value pair that is stored as one row of a log entry's collection table, with
 * its value embedded in the same row.
 */
package com.assaabloy.shared.dsr.model.internal.log;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;

import lombok.Getter;
import lombok.Setter;

/**
 * One named value of a log entry.
 */
@Embeddable
@Getter
@Setter
public class LogData implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "name")
	private String name;

	@Embedded
	private LogDataType value;

	/**
	 * The protected no-argument constructor is for the persistence provider.
	 */
	protected LogData() {
	}

	public LogData(String name, LogDataType value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		// The pair prints as name=value, for example user=42.
		return name + "=" + value;
	}
}

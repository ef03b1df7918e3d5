package com.assaabloy.shared.dsr.model.dto;

import java.io.Serializable;

/**
 * A transfer object named by an id.
 */
public class BaseDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	public BaseDto(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}

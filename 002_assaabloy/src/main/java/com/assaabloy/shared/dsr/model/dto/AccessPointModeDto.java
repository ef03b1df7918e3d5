package com.assaabloy.shared.dsr.model.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * An access-point mode handed to a door: the mode it switches to under a schedule.
 */
@Getter
@Setter
public class AccessPointModeDto extends BaseDto {

	private static final long serialVersionUID = 1L;

	private String scheduleId;

	public AccessPointModeDto(String id) {
		super(id);
	}
}

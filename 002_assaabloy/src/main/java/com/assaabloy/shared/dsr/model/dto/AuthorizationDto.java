/*
 * An authorization passed to a door, keyed by id through BaseDto, with Lombok accessors for its
 * schedule, types and user ids.
 */
package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.AuthorizationType;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * An authorization handed to a door: its users, schedule and types.
 */
@Getter
@Setter
public class AuthorizationDto extends BaseDto {

	private static final long serialVersionUID = 1L;

	private String scheduleId;
	/**
	 * Both sets start empty rather than null, so callers can add to them at once; a setter
	 * replaces the whole set.
	 */
	private Set<AuthorizationType> authorizationTypes = new HashSet<>();
	private Set<String> authorizedUserIds = new HashSet<>();

	public AuthorizationDto(String id) {
		super(id);
	}
}

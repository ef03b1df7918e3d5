package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.User;

/**
 * A user handed to a door in a batch.
 */
public class UserDto extends BaseDto {

	private static final long serialVersionUID = 1L;

	private final User user;

	public UserDto(User user) {
		super(user.getId());
		this.user = user;
	}

	public User getUser() {
		return user;
	}
}

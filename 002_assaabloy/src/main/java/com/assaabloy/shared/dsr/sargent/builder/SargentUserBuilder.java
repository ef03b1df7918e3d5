package com.assaabloy.shared.dsr.sargent.builder;

import com.assaabloy.shared.dsr.model.external.SargentUserStatus;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.sargent.model.SargentUser;

/**
 * Builds the lock's view of a user of one door, not yet synchronized to the lock. The position is
 * given later, when one is free.
 */
public class SargentUserBuilder implements Builder<User, String, SargentUser> {

	private final String middlewareDoorId;

	public SargentUserBuilder(String middlewareDoorId) {
		this.middlewareDoorId = middlewareDoorId;
	}

	/**
	 * @param firmwareVersion the lock's firmware version
	 */
	@Override
	public SargentUser build(User user, String firmwareVersion) {
		SargentUser sargentUser = new SargentUser();
		sargentUser.setUserId(user.getId());
		sargentUser.setCardholderId(user.getId());
		sargentUser.setDoorId(middlewareDoorId);
		sargentUser.setStatus(SargentUserStatus.PENDING);
		return sargentUser;
	}
}

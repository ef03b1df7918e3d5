package com.assaabloy.shared.dsr.sargent.builder;

import com.assaabloy.shared.dsr.model.external.SargentUserStatus;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.sargent.model.SargentUser;
import com.assaabloy.shared.dsr.sargent.r3.generated.UserType;

import java.util.List;

/**
 * Builds the lock's view of a user of one door, not yet synchronized to the lock: a normal user
 * holding the user's first credential as its primary and the second, if any, as its aux
 * credential. The position is given later, when one is free.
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
		sargentUser.setUserType(UserType.USERTYPE_NORMAL);
		List<Credential> credentials = user.getCredentials();
		if (!credentials.isEmpty()) {
			Credential primary = credentials.get(0);
			sargentUser.setPrimaryCredentialFormat(primary.getFormat());
			sargentUser.setPrimaryCredentialValue(primary.getCredentialValueAsString());
			sargentUser.setPrimaryFacilityCode(primary.getFacilityCode());
		}
		if (credentials.size() > 1) {
			Credential aux = credentials.get(1);
			sargentUser.setAuxCredentialFormat(aux.getFormat());
			sargentUser.setAuxCredentialValue(aux.getCredentialValueAsString());
			sargentUser.setAuxFacilityCode(aux.getFacilityCode());
		}
		return sargentUser;
	}
}

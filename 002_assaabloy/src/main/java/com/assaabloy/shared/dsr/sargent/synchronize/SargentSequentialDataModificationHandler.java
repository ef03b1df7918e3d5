package com.assaabloy.shared.dsr.sargent.synchronize;

import com.assaabloy.shared.dsr.sargent.model.SargentUser;

import java.util.List;

/**
 * Changes to the module's stored door data that must not interleave: one runs at a time.
 */
public interface SargentSequentialDataModificationHandler {

	void saveUser(SargentUser sargentUser);

	void saveUsers(List<SargentUser> sargentUsers);

	void deleteUsersByDoor(String doorId);

	void deleteUseCountByDoor(String doorId);

	void deleteTimeZonesByDoor(String doorId);

	void deleteAuthorizationsByDoor(String doorId);

	void deleteAccessPointModesByDoor(String doorId);
}

/*
 * Serializes writes to the door data store. Every method is synchronized on the handler instance
 * and passes its argument unchanged to the matching repository call, so one modification finishes
 * before the next starts. Nothing is checked, cached or caught here, so repository exceptions
 * reach the caller; the lock is released when they do.
 */
package com.assaabloy.shared.dsr.sargent.synchronize;

import com.assaabloy.shared.dsr.sargent.model.SargentUser;
import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;

import java.util.List;

/**
 * Runs each change through the repository while holding this handler's lock, so changes coming
 * from several lock sessions reach the store one after another.
 */
public class SargentSequentialDataModificationHandlerImpl implements SargentSequentialDataModificationHandler {

	/**
	 * Serialization covers only writes that go through this same handler instance, not calls made
	 * on the repository directly or through another handler.
	 */
	private final SargentDataModelRepository sargentDataModelRepository;

	public SargentSequentialDataModificationHandlerImpl(SargentDataModelRepository sargentDataModelRepository) {
		this.sargentDataModelRepository = sargentDataModelRepository;
	}

	@Override
	public synchronized void saveUser(SargentUser sargentUser) {
		sargentDataModelRepository.saveUser(sargentUser);
	}

	@Override
	public synchronized void saveUsers(List<SargentUser> sargentUsers) {
		sargentDataModelRepository.saveUsers(sargentUsers);
	}

	@Override
	public synchronized void deleteUsersByDoor(String doorId) {
		sargentDataModelRepository.deleteUsersByDoor(doorId);
	}

	@Override
	public synchronized void deleteUseCountByDoor(String doorId) {
		sargentDataModelRepository.deleteUseCountByDoor(doorId);
	}

	@Override
	public synchronized void deleteTimeZonesByDoor(String doorId) {
		sargentDataModelRepository.deleteTimeZonesByDoor(doorId);
	}

	@Override
	public synchronized void deleteAuthorizationsByDoor(String doorId) {
		sargentDataModelRepository.deleteAuthorizationsByDoor(doorId);
	}

	@Override
	public synchronized void deleteAccessPointModesByDoor(String doorId) {
		sargentDataModelRepository.deleteAccessPointModesByDoor(doorId);
	}
}

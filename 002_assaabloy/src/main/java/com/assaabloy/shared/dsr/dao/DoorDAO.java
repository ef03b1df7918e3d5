/*
 * Declares the door queries on top of the generic persistence contract, with Door as the entity
 * type, so a door DAO also has every GenericDAO operation. Several lookups take or return door ids
 * as strings, and others return whole Door or ImportedDoor entities, maps keyed by strings, or a
 * single door's type or sync status.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.DoorType;
import com.assaabloy.shared.dsr.model.internal.ImportedDoor;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatus;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;

import java.util.List;
import java.util.Map;

/**
 * Persistence operations for doors (access points).
 */
public interface DoorDAO extends GenericDAO<Door> {

	List<Door> allOfType(DoorType doorType);

	List<String> getDoorIdList(boolean confirmed);

	List<String> getAccessPointsTriggeredForHouseKeeping(long repeatInterval, int maxNumberOfAccessPoints);

	SynchronizationStatus getSyncStatus(String doorId);

	DoorType getDoorTypeByDoorId(String doorId);

	List<String> getDisabledDoorIds();

	List<String> getConfirmedDoorIds();

	Map<String, Door> getDoorMapByDoorParam(String param, List<String> originIdlist);

	List<String> getConfirmedDoorIdsByDoorType(String doorType);

	Door getDoorByIpAddress(String ipAddress);

	void unregisterAllConfirmedDoor();

	/**
	 * The new and the old doors are passed together in a single call.
	 */
	void registerBulkDoors(List<Door> newDoors, List<Door> oldDoors);

	void updateImportedDoors(List<ImportedDoor> doors);

	Map<String, String> getSerialNumberAndDoorId();

	List<Door> getConfirmDoorByIds(List<String> accessPointIdList);

	List<ImportedDoor> getConfirmImportedDoorByIds(List<String> accessPointIdList);

	void addBulkProvisioningCommands(List<CommandQueueMessage> commandQueueMessages);
}

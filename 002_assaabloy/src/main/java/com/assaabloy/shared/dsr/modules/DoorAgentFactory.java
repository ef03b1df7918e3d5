package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.model.internal.DoorType;

import java.util.List;

/**
 * Hands out the agent of an online door, and forgets doors.
 */
public interface DoorAgentFactory {

	DoorAgent getDoorAgent(String accessPointId, DoorType doorType);

	List<DoorType> getDoorTypes();

	void purgeAccessPointCompletely(String accessPointId);

	void purgeAllAccessPointCompletely();
}

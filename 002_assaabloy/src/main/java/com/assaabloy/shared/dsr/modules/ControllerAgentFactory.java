package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.model.internal.DoorType;

/**
 * Hands out the controller agent (users, schedules, authorizations) of an online door.
 */
public interface ControllerAgentFactory {

	ControllerAgent getControllerAgent(DoorType doorType, String accessPointId);
}

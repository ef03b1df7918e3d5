package com.assaabloy.shared.dsr.modules;

import com.assaabloy.shared.dsr.model.internal.Door;

/**
 * The core's doors as a door module reads them.
 */
public interface DoorRepository {

	Door getDoorById(String accessPointId);

	/**
	 * @return the door's configured user limit as a decimal string, or null when none is set
	 */
	String getUserLimit(String accessPointId);
}

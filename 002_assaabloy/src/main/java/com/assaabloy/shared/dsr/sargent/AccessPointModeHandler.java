package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;

/**
 * The access-point modes of one door, as the commands that set schedules need them.
 */
public class AccessPointModeHandler {

	private final SargentDataModelRepository sargentDataModelRepository;
	private final String middlewareDoorId;

	public AccessPointModeHandler(SargentDataModelRepository sargentDataModelRepository, String middlewareDoorId) {
		this.sargentDataModelRepository = sargentDataModelRepository;
		this.middlewareDoorId = middlewareDoorId;
	}
}

package com.assaabloy.shared.dsr.sargent.r3;

import com.assaabloy.shared.dsr.sargent.model.TimeZone;
import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;

/**
 * Finds the lock position of a time zone, reusing a position where the lock already holds the same
 * time zone. The optimization is not written yet: each call is refused.
 */
public class TimeZoneOptimizer {

	private final SargentDataModelRepository sargentDataModelRepository;

	public TimeZoneOptimizer(SargentDataModelRepository sargentDataModelRepository) {
		this.sargentDataModelRepository = sargentDataModelRepository;
	}

	public Integer getTimezonePosition(TimeZone timeZone) {
		throw new UnsupportedOperationException("Time zone positions of door " + timeZone.getDoorId() + " are not supported yet");
	}
}

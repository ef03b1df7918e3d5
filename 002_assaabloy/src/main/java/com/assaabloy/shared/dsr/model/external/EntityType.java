package com.assaabloy.shared.dsr.model.external;

/**
 * The kinds of entity an error names.
 */
public enum EntityType {
	USER,
	SCHEDULE,
	AUTHORIZATION,
	ACCESS_POINT_MODE
}

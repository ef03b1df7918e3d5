package com.assaabloy.shared.dsr.model.internal;

/**
 * What an authorization grants its users at a door.
 */
public enum AuthorizationType {
	ACCESS
}

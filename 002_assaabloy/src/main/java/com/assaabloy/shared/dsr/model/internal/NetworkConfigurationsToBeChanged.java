package com.assaabloy.shared.dsr.model.internal;

/**
 * The network settings of a lock's radio that a reconfiguration changes.
 */
public enum NetworkConfigurationsToBeChanged {
	HOSTIP
}

package com.assaabloy.shared.dsr.model.internal;

/**
 * Whether a lock's batteries are low.
 */
public enum BatteryStatus {
	LOW,
	HIGH
}

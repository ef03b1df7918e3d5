package com.assaabloy.shared.dsr.model.internal.accesspointattribute;

/**
 * Whether a door's lock is locked or unlocked (the LOCK_STATE attribute).
 */
public enum AccessPointLockState {
    LOCKED,
    UNLOCKED
}

package com.assaabloy.shared.dsr.sargent.r3;

/**
 * The radio modules a lock may carry.
 */
public enum RadioModule {
    GAINSPAN_1500,
    GAINSPAN_2011
}

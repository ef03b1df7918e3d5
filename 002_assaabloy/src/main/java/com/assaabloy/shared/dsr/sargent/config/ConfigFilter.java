package com.assaabloy.shared.dsr.sargent.config;

import com.assaabloy.shared.dsr.model.internal.command.DeviceSpecificCommand;
import com.assaabloy.shared.dsr.sargent.config.DoorConfigFilterChain.FilterParamters;

import java.util.Map;
import java.util.Set;

/**
 * One link of a DoorConfigFilterChain: it records what it leaves out in the chain and hands on
 * to the chain's next filter.
 */
public interface ConfigFilter<T> {

    boolean doFilter(Set<T> configItems, Map<FilterParamters, Object> map, DoorConfigFilterChain<T> chain);

    boolean doFilter(DeviceSpecificCommand deviceSpecificCommand, Map<FilterParamters, Object> map,
            DoorConfigFilterChain<T> chain);
}

/*
 * Groups four kinds of door settings to push (item configs, filters, alarms and system limits) as
 * sets with Lombok-generated getters and setters.
 */
package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.config.AccessPointAlarm;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointFilters;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointSystemConfig;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * The device settings to push to one door.
 */
@Getter
@Setter
public class AccessPointDeviceSpecificCommandsDto {
    /**
     * None of the sets is initialised, so each stays null until set, and callers must check before
     * iterating.
     */
    private Set<AccessPointConfigItem> accessPointConfigItems;
    private Set<AccessPointFilters> accessPointFilterConfig;
    private Set<AccessPointAlarm> accessPointAlarmConfig;
    private Set<AccessPointSystemConfig> accessPointSystemConfig;
}

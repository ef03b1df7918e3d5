package com.assaabloy.shared.dsr.sargent.r3.queryfield;

import lombok.Getter;
import lombok.Setter;

/**
 * The most entries of each kind the lock's firmware holds.
 */
@Getter
@Setter
public class SystemInfoFirmLimitsRecord {
    private int totalUsers;
    private int totalTimezones;
    private int totalExceptions;
    private int totalExceptionGroups;
    private int totalEventLogs;
    private int totalDeclineLogs;
    private int totalAlarmLogs;
    private int totalNetworkLogs;
    private int totalCommandLogs;
}

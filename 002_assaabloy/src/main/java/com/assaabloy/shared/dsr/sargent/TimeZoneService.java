package com.assaabloy.shared.dsr.sargent;

/**
 * The schedules (time zones) service the controller agent downloads schedules with.
 */
public interface TimeZoneService {
}

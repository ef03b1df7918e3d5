package com.assaabloy.shared.dsr.model.internal.log;

/**
 * What a log entry records; stored as the constant's name.
 */
public enum LogCode {
	ACCESS_DENIED, ACCESS_GRANTED_ONE_TIME_USER, BATTERY_CHECK_ERROR, BATTERY_REPLACED, COMMUNICATION_START,
	COMMUNICATION_END, COMMUNICATION_ERROR, COMMUNICATION_TIMEOUT, COMMUNICATION_HW_DISABLED
}

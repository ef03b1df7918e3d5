package com.assaabloy.shared.dsr.model.internal.log;

/**
 * The group a log entry belongs to; stored as the constant's name.
 */
public enum LogFamily {
	ACCESS, ALARM, AUDIT, GENERAL
}

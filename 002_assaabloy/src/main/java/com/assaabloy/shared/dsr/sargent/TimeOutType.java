package com.assaabloy.shared.dsr.sargent;

/**
 * The response timeouts of SargentDoorAgentProperties, by name.
 */
public enum TimeOutType {
	VERY_SHORT,
	SHORT,
	NORMAL,
	EXTENDED,
	DOUBLE_EXTENDED,
	FW_R3_TIMEOUT,
	FW_LOCK_TIMEOUT,
	CC_FW_LOCK_TIMEOUT
}

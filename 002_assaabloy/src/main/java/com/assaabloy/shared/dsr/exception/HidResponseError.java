package com.assaabloy.shared.dsr.exception;

/**
 * Failures of the reader behind a lock.
 */
public enum HidResponseError {
	HID_OPEN_TUNNEL_ERROR
}

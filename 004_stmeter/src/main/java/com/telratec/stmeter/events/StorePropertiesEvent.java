package com.telratec.stmeter.events;

/**
 * Asks the main presenter to store a setting in config/config.properties.
 */
public class StorePropertiesEvent {

	public final String key;
	public final String value;

	public StorePropertiesEvent(String key, String value) {
		this.key = key;
		this.value = value;
	}
}

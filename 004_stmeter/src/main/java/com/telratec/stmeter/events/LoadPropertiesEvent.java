package com.telratec.stmeter.events;

/**
 * Asks the main presenter for a stored setting; the answer is a ReturnLoadedPropertiesEvent for the requester.
 */
public class LoadPropertiesEvent {

	public final String key;
	public final String requester;

	public LoadPropertiesEvent(String key, String requester) {
		this.key = key;
		this.requester = requester;
	}
}

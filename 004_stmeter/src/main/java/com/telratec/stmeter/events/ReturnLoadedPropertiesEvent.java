package com.telratec.stmeter.events;

/**
 * Answer to a LoadPropertiesEvent: the stored value (null if none) of the key, for the requester.
 */
public class ReturnLoadedPropertiesEvent {

	public final String value;
	public final String key;
	public final String requester;

	public ReturnLoadedPropertiesEvent(String value, String key, String requester) {
		this.value = value;
		this.key = key;
		this.requester = requester;
	}
}

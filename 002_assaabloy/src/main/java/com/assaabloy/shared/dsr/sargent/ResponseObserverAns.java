package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.sargent.asn.command.ErrorAsnResponseException;

import java.util.Observer;

/**
 * Watches a door agent for the reply of the reader behind the lock while its tunnel is open.
 */
public interface ResponseObserverAns extends Observer {

	void startObserving();

	boolean waitForCommand(long wait) throws ErrorAsnResponseException;
}

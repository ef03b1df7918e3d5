package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.sargent.r3.response.ErrorResponseException;

import java.util.Observer;

/**
 * Watches a door agent for the reply to one command sent to the lock.
 */
public interface ResponseObserver extends Observer {

	/**
	 * Registers with the agent. Called before the command is sent, so an early reply is seen.
	 */
	void startObserving();

	/**
	 * Waits up to the given milliseconds for the reply.
	 *
	 * @return true when the reply came
	 * @throws ErrorResponseException when the lock answered the command with an error
	 */
	boolean waitForCommand(long wait) throws ErrorResponseException;
}

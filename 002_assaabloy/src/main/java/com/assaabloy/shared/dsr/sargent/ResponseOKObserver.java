/*
 * Counts down replies of the expected type whose command matches getCommandCmd(), and reports done
 * once the count reaches zero. The public constructor waits for one OK, while the package
 * constructor used by the factory sets early-ack or a larger count.
 */
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommand;

import java.util.Observable;

/**
 * Waits for the lock's OK (or early acknowledgement) to a command, counting as many as commands
 * were sent together.
 */
public class ResponseOKObserver extends ResponseObserverImpl {

	private final ResponseType expectedType;
	private int outstanding;

	public ResponseOKObserver(Observable observable, Command commandSent) {
		this(observable, commandSent, ResponseType.RESPONSETYPE_OK, 1);
	}

	ResponseOKObserver(Observable observable, Command commandSent, ResponseType expectedType, int expectedCount) {
		super(observable, commandSent);
		this.expectedType = expectedType;
		this.outstanding = expectedCount;
	}

	@Override
	public synchronized boolean responseReceived(Object response) {
		// The cast is unchecked, so every reply passed in must be a ResponseCommand.
		ResponseCommand responseCommand = (ResponseCommand) response;
		if (responseCommand.getResponseType() == expectedType && responseCommand.getCommandResponse() == getCommandCmd()) {
			outstanding--;
		}
		// With expectedCount 3, three matching replies are needed; a non-matching reply just
		// returns the current state.
		return outstanding <= 0;
	}
}

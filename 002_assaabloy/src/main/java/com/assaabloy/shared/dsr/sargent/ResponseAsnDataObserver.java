package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.sargent.asn.command.ResponseAsnCommand;

import java.util.Observable;
import java.util.function.Function;

/**
 * Waits for the first reply the reader sends through the tunnel after an ASN command, and keeps
 * it. R3 responses the agent hands on meanwhile are ignored.
 */
public class ResponseAsnDataObserver<T> implements ResponseObserverAns {

	private final Observable observable;
	private final Function<byte[], T> reader;
	private T value;
	private boolean gotReply;

	public ResponseAsnDataObserver(Observable observable, Function<byte[], T> reader) {
		this.observable = observable;
		this.reader = reader;
	}

	@Override
	public void startObserving() {
		observable.addObserver(this);
	}

	@Override
	public synchronized boolean waitForCommand(long wait) {
		try {
			long end = System.currentTimeMillis() + wait;
			while (!gotReply && System.currentTimeMillis() < end) {
				wait(Math.max(1, end - System.currentTimeMillis()));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			observable.deleteObserver(this);
		}
		return gotReply;
	}

	@Override
	public synchronized void update(Observable o, Object arg) {
		if (arg instanceof ResponseAsnCommand && !gotReply) {
			value = reader.apply(((ResponseAsnCommand) arg).toByteArray());
			gotReply = true;
			notifyAll();
		}
	}

	public synchronized T getValue() {
		return value;
	}
}

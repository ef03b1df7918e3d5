package com.assaabloy.shared.dsr.model.util;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A queue of events for one consumer thread. Priority events go ahead of the others; poll waits
 * until there is an event.
 */
public class EventQueue<T> {

	private final LinkedBlockingDeque<T> events = new LinkedBlockingDeque<>();

	public void offer(T event, boolean priority) {
		if (priority) {
			events.offerFirst(event);
		} else {
			events.offerLast(event);
		}
	}

	/**
	 * The next event, waiting for one; null when the waiting thread is interrupted.
	 */
	public T poll() {
		try {
			return events.takeFirst();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}
}

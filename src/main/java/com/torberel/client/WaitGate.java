package com.torberel.client;

import java.util.concurrent.CountDownLatch;

/**
 * A one-time gate: threads that await it wait until a dialog or step opens it when it ends.
 */
public class WaitGate {

	private final CountDownLatch latch = new CountDownLatch(1);

	public void open() {
		latch.countDown();
	}

	/**
	 * Returns at once when the gate is already open; an interrupt ends the wait.
	 */
	public void await() {
		try {
			latch.await();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

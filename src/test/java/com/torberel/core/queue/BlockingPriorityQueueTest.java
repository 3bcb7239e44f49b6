/*
 * Checks BlockingPriorityQueue with plain strings as tasks. Higher priorities come out first,
 * equal priorities leave in the order they were put, remove keeps a task from ever being taken,
 * and take on an empty queue blocks until another thread puts.
 */
package com.torberel.core.queue;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The import queue: tasks come out by priority, equal priorities in arrival order, and a take on
 * an empty queue waits for the next put.
 */
public class BlockingPriorityQueueTest {

	@Test
	public void takesByPriorityThenArrival() {
		BlockingPriorityQueue queue = new BlockingPriorityQueue();
		queue.put("low", PriorityQueue.PRIORITY_NORMAL);
		queue.put("urgent", 5);
		queue.put("middle", 2);
		queue.put("urgent too", 5);
		assertEquals(4, queue.size());

		// Both priority-5 tasks come first, in put order, then priority 2, and then the
		// PRIORITY_NORMAL one.
		assertEquals("urgent", queue.take());
		assertEquals("urgent too", queue.take());
		assertEquals("middle", queue.take());
		assertEquals("low", queue.take());
		assertTrue(queue.isEmpty());
	}

	@Test
	public void removedTaskNeverComesOut() {
		BlockingPriorityQueue queue = new BlockingPriorityQueue();
		queue.put("first", 1);
		queue.put("cancelled", 3);
		// remove returns true for a task that is still queued.
		assertTrue(queue.remove("cancelled"));
		assertEquals("first", queue.take());
	}

	@Test
	public void takeWaitsForPut() throws Exception {
		final BlockingPriorityQueue queue = new BlockingPriorityQueue();
		final Object[] taken = new Object[1];
		Thread worker = new Thread() {
			public void run() {
				taken[0] = queue.take();
			}
		};
		worker.start();
		worker.join(500);
		// The worker being alive after 500 ms shows that take is blocked rather than returning
		// null.
		assertTrue("take blocks on an empty queue", worker.isAlive());

		queue.put("task", PriorityQueue.PRIORITY_NORMAL);
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertEquals("task", taken[0]);
	}
}

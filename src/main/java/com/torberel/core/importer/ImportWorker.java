/*
 * Background loop that takes ImportTasks from the priority queue one at a time, announces each to
 * item listeners, runs it and announces its end. run enters through the inherited execute and
 * prints an ImportException2 instead of letting it end the thread. The loop stops when take
 * returns null, and cleanup then puts back a task that never started.
 */
package com.torberel.core.importer;

import com.torberel.core.queue.PriorityQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ImportWorker extends ImportTask2 implements Runnable {
	
	private PriorityQueue queue = null;
	
	private Collection itemListeners = null;
	
	private ImportTask current = null;
	
	
	public ImportWorker(PriorityQueue queue) {
		this.queue = queue;
		itemListeners = new ArrayList();
	}
	
	public void addListener(ImportItemListener l) {
		itemListeners.add(l);
	}
	
	public void removeListener(ImportItemListener l) {
		itemListeners.remove(l);
	}
	
	private void notifyStarted(ImportTask item) {
		for (Iterator i = itemListeners.iterator(); i.hasNext();) {
			((ImportItemListener)i.next()).onItemStarted(item);
		}
	}
	
	private void notifyFinished(ImportTask item) {
		for (Iterator i = itemListeners.iterator(); i.hasNext();) {
			((ImportItemListener)i.next()).onItemFinished(item);
		}
	}
	
	public void run() {
		try {
			execute();
		} catch (ImportException2 e) {
			e.printStackTrace();
		}
	}
	
	protected void doWork() throws ImportException {
		// Listeners hear about a task before the first awaitResume, so the panels show it while
		// the worker waits there.
		while ((this.current = (ImportTask)queue.take()) != null) {
			notifyStarted(this.current);
			awaitResume();
			try {
				this.current.execute();
			} catch (ImportException2 e) {
				e.printStackTrace();
			}
			awaitResume();
			notifyFinished(this.current);
			this.current = null;
		}
	}
	
	/**
	 * Runs when the loop ends, also on a cancel: the task in hand is told finished, and goes back to
	 * the queue if it has not run.
	 */
	protected void cleanup() {
		if (this.current != null) {
			if (this.current.getState() == STATE_IDLE)
				queue.put(this.current, this.current.getPriority());
			notifyFinished(this.current);
			this.current = null;
		}
	}
	
}

package com.torberel.core.importer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * This is a convenience class to define a specialized ImportTask2
 * that has a priority and reports its progress to registered listeners.
 */
public abstract class ImportTask extends ImportTask2 implements Comparable {
	
	public static final int DEFAULT_PRIORITY = 0;
	
	private int priority = DEFAULT_PRIORITY;
	
	private ImportResult result = null;
	
	private Collection progressListeners = null;
	
	
	public ImportTask() {
		this(DEFAULT_PRIORITY);
	}
	
	public ImportTask(int priority) {
		this.priority = priority;
		progressListeners = new ArrayList();
	}
	
	public void addListener(ProgressListener l) {
		progressListeners.add(l);
	}
	
	public void removeListener(ProgressListener l) {
		progressListeners.remove(l);
	}
	
	protected void notifyProgress(int min, int max) {
		for (Iterator i = progressListeners.iterator(); i.hasNext();) {
			((ProgressListener)i.next()).setRange(min, max);
		}
	}
	
	protected void notifyStatus(String msg) {
		for (Iterator i = progressListeners.iterator(); i.hasNext();) {
			((ProgressListener)i.next()).setText(msg);
		}
	}
	
	protected void notifyValue(int val) {
		for (Iterator i = progressListeners.iterator(); i.hasNext();) {
			((ProgressListener)i.next()).setValue(val);
		}
	}
	
	/**
	 * Retrieves the priority of the task.
	 * 
	 * @return the priority of the task
	 */
	public int getPriority() {
		return priority;
	}
	
	/**
	 * Sets the priority of the task.
	 * 
	 * @param priority the new priority
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public int compareTo(Object object) {
		int val = 0;
		if (object instanceof ImportTask)
			val = priority - ((ImportTask)object).priority;
		return val;
	}
	
	public String toString() {
		return this.getClass().getName();
	}
	
	/**
	 * Null until afterExecute has run.
	 */
	public ImportResult getResult() {
		return result;
	}
	
	/**
	 * Builds a fresh result each time this runs, sets its status from the final state, then passes
	 * it to the onStateCreated hook. Other states leave the status unset.
	 */
	public void afterExecute() {
		result = createState();
		// map the final task state onto the result status
		switch (getState()) {
			case STATE_RUNNING:
				result.setStatus(1);
				break;
			case STATE_DONE:
				result.setStatus(0);
				break;
			case STATE_CANCELLED:
				result.setStatus(2);
				break;
			default:
				break;
		}
		onStateCreated(result);
	}
	
	protected abstract ImportResult createState();
	
	protected void onStateCreated(ImportResult state) {}
	
}

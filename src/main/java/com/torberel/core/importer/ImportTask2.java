/*
 * Runs one import step as a template. execute moves the task from IDLE to RUNNING, calls doWork,
 * marks it DONE and then runs afterExecute and cleanup in the finally block. pause and cancel only
 * record a request; they take effect when doWork calls awaitResume, which waits on this object's
 * monitor until resume or cancel notifies it. Each state change goes to the StepListeners in
 * registration order and is then copied to the parent task, if one is set.
 */
package com.torberel.core.importer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class ImportTask2 {

	public static final int STATE_IDLE = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_DONE = 2;
	public static final int STATE_PAUSE_REQUESTED = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_CANCEL_REQUESTED = 5;
	public static final int STATE_CANCELLED = 6;
	
	private int state = STATE_IDLE;
	private ImportTask2 parent = null;
	private Collection listeners = null;
	
	public ImportTask2() {
		this(null);
	}

	public ImportTask2(ImportTask2 parent) {
		this.parent = parent;
		this.listeners = new ArrayList();
		// This also reaches the parent, so building a child sets its parent's state to IDLE unless
		// that parent is CANCELLED.
		setState(STATE_IDLE);
	}
	
	public void addListener(StepListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(StepListener listener) {
		listeners.remove(listener);
	}
	
	private void notifyListeners() {
		StepListener listener = null;
		for(Iterator i = listeners.iterator(); i.hasNext();) {
			listener = (StepListener)i.next();
			listener.onStep(state);
		}
	}
	
	protected synchronized void setParent(ImportTask2 parent) {
		this.parent = parent;
	}
	
	/* Template Methods */
	public void execute() throws ImportException2 {
		try {
			// A task that is not IDLE returns at once, but the finally block still runs
			// afterExecute and cleanup.
			if(state != STATE_IDLE) return;
			setState(STATE_RUNNING);
			this.doWork();
			setState(STATE_DONE);
		} 
		catch(ImportException ex) {
			// ImportException, which awaitResume throws on cancel, ends the run quietly without
			// reaching DONE. ImportException2 from doWork propagates to the caller.
			return;
		} 
		finally {
			this.afterExecute();
			this.cleanup();
		}
	}
	
	protected void afterExecute() { }
	
	protected synchronized void awaitResume() throws ImportException {
		if(this.state == STATE_PAUSE_REQUESTED) {
			setState(STATE_PAUSED);
			
			// Interrupts are swallowed, so only resume or cancel can end the wait. For example, if
			// cancel is called while the task is PAUSED, the loop exits and the check below
			// throws.
			while(this.state == STATE_PAUSED) {
				try {
					this.wait();
				} 
				catch(InterruptedException e) { }
			}
		}
		
		if(this.state == STATE_CANCEL_REQUESTED) {
			setState(STATE_CANCELLED);
			throw new ImportException();
		}
	}
	
	public synchronized void resume() {
		setState(STATE_RUNNING);
		this.notify();
	}
	
	public synchronized void pause() {
		setState(STATE_PAUSE_REQUESTED);
	}
	
	public synchronized void cancel() {
		setState(STATE_CANCEL_REQUESTED);
		this.notify();
	}
	
	private synchronized void setState(int state) {
		// once cancelled, the state no longer changes
		if(this.state == STATE_IDLE && state != STATE_RUNNING || this.state != STATE_CANCELLED) {
			// The new state is stored, sent to the listeners and passed to the parent whenever the
			// current state is not CANCELLED.
			this.state = state;
			
			notifyListeners();
			
			if(parent != null) {
				parent.setState(state);
			}
		}
	}
	
	public int getState() {
		return state;
	}
	
	/* Hook Methods */
	protected abstract void doWork() throws ImportException2, ImportException;
	protected abstract void cleanup();
	
}

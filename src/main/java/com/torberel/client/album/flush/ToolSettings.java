package com.torberel.client.album.flush;

import java.awt.Component;

/**
 * Progress and cancel state of the print-resolution rendering that saving a composite runs.
 */
public class ToolSettings {

	private int progress = 0;
	private boolean cancelled = false;

	/**
	 * Starts a new run on behalf of the given window.
	 */
	public void attach(Component owner) {
		progress = 0;
		cancelled = false;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void advanceProgress() {
		progress++;
	}
}

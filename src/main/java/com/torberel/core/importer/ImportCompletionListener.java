/*
 * Callbacks for the import panel's pause/resume button and its cancel buttons, the latter passing
 * the tasks to cancel.
 */
package com.torberel.core.importer;

import java.util.List;

public interface ImportCompletionListener {
	
	public void onToggle();
	
	public void onCancel(List tasks);
	
}

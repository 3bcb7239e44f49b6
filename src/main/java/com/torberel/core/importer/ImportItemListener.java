/*
 * Callbacks from the import worker when it takes a task from the queue and when it is done with
 * it.
 */
package com.torberel.core.importer;

public interface ImportItemListener {
	
	public void onItemStarted(ImportTask item);
	
	public void onItemFinished(ImportTask item);
	
}

/*
 * Contract for starting, pausing and cancelling an import.
 */
package com.torberel.core.importer;

public interface ImportControl {
	
	public void start();
	
	public void pause();
	
	public void cancel();
	
}

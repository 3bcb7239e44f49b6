/*
 * Callback for a numbered step reported during an import.
 */
package com.torberel.core.importer;

public interface StepListener {
	
	public void onStep(int step);
	
}

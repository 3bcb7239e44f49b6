/*
 * Receiver of a task's progress: the range, the current value and a status text.
 */
package com.torberel.core.importer;

public interface ProgressListener {
	
	public void setRange(int minimum, int maximum);
	
	public void setValue(int value);
	
	public void setText(String text);
	
}

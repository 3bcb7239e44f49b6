package com.torberel.core.document.common;

/**
 * Interface for objects which can report whether they are in a state ready to
 * begin processing.
 * 
 */
public interface Checkable {

	/**
	 * Returns <code>true</code> if the object is ready for processing.
	 * 
	 * @return true if the object is ready for processing, false otherwise
	 */
	public boolean isReady();

	/**
	 * Returns <code>true</code> if the object is busy already and should not
	 * be processed further.
	 * 
	 * @return true to indicate that the Checkable is busy already and so should
	 *         not be processed further, false otherwise
	 */
	public boolean isBusy();

	/**
	 * Returns <code>true</code> if the <code>Checkable</code> is empty.
	 * 
	 * @return true if the <code>Checkable</code> is empty, false otherwise
	 */
	public boolean isEmpty();

}

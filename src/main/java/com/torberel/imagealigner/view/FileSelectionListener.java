package com.torberel.imagealigner.view;

import java.io.File;

/**
 * Single-method callback, suited to an anonymous class.
 */
public abstract interface FileSelectionListener
{
	/**
	 * Gets called when a file has been chosen.
	 * @param f - the chosen file
	 */
	public abstract void fileChosen(File f); 
}

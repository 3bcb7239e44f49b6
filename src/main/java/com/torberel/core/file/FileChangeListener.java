/*
 * Callback pair through which a directory scan reports names that appeared in or disappeared from
 * a directory.
 */
package com.torberel.core.file;

import java.io.File;
import java.util.Collection;

public interface FileChangeListener {
	
	public void onFilesAdded(File directory, Collection files);
	
	public void onFilesRemoved(File directory, Collection files);
	
}

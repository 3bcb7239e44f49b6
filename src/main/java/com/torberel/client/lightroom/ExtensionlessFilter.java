package com.torberel.client.lightroom;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts only file names that contain no dot.
 */
public class ExtensionlessFilter implements FilenameFilter
{
	public boolean accept(File dir, String name) {
		
		// A leading dot also counts, so hidden dot-files are rejected too.
		if (name.indexOf(".") == -1)
			return true;
		
		return false;
	}
}

/*
 * Filename filter accepting names that both start with the prefix and end with the suffix: with
 * "img" and ".xml", "img01.xml" passes and "x.xml" does not.
 */
package com.torberel.core.file;

import java.io.File;
import java.io.FilenameFilter;

public class PrefixSuffixFilter implements FilenameFilter {
	private String prefix = null;
	private String suffix = null;
	
	
	public PrefixSuffixFilter(String prefix, String suffix) {
		this.prefix = prefix;
		this.suffix = suffix;
	}
	
	public boolean accept(File directory, String name) {
		if (name.startsWith(prefix) && name.endsWith(suffix))
			return true;
		else
			return false;
	}
}

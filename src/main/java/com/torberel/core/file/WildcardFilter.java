/*
 * Filename filter driven by two pattern lists: a name passes when it matches at least one include
 * and no exclude, so an empty include list rejects every name. Each pattern is a lone *, a leading
 * * for a suffix match, a trailing * for a prefix match, or a literal name, all compared
 * case-sensitively.
 */
package com.torberel.core.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class WildcardFilter implements FilenameFilter {
	
	private Collection includes = null;
	
	private Collection excludes = null;
	
	private static final String WILDCARD = "*";
	
	
	public WildcardFilter() {
		includes = new ArrayList();
		excludes = new ArrayList();
	}
	
	public boolean accept(File directory, String file) {
		boolean accept = false;
		for (Iterator i = includes.iterator(); i.hasNext();)
			if (matches((String)i.next(), file)) {
				accept = true;
				break;
			}
		if (accept)
			for (Iterator i = excludes.iterator(); i.hasNext();)
				if (matches((String)i.next(), file)) {
					accept = false;
					break;
				}
		return accept;
	}
	
	/**
	 * Only one end is honored: "*.jpg" matches "a.jpg" and "img*" matches "img1", but "*a*" is
	 * read as the suffix "a*", so it matches only names ending in those two characters.
	 */
	private boolean matches(String predicate, String val) {
		boolean isMatch = false;
		if (predicate.equals(WILDCARD))
			isMatch = true;
		else if (predicate.startsWith(WILDCARD))
			isMatch = val.endsWith(predicate.substring(1));
		else if (predicate.endsWith(WILDCARD))
			isMatch = val.startsWith(predicate.substring(0, predicate.length() - 1));
		else
			isMatch = val.equals(predicate);
		return isMatch;
	}
	
	public void addInclude(String wildcard) {
		includes.add(wildcard);
	}
	
	public void addExclude(String wildcard) {
		excludes.add(wildcard);
	}
	
	public void removeInclude(String wildcard) {
		includes.remove(wildcard);
	}
	
	public void removeExclude(String wildcard) {
		excludes.remove(wildcard);
	}
	
	public Collection getIncludes() {
		return includes;
	}
	
	public Collection getExcludes() {
		return excludes;
	}
	
}

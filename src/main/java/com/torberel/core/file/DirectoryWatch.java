/*
 * Keeps the names in one directory that pass a filter and, on each scan, compares a fresh listing
 * with the one kept from the previous scan. Registered FileChangeListeners hear first about names
 * that appeared and then about names that vanished. The kept list starts empty, so the first scan
 * reports every matching name as added.
 */
package com.torberel.core.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class DirectoryWatch {
	
	private File directory = null;
	
	private Collection files = null;
	
	private FilenameFilter filter = null;
	
	private Collection listeners = null;
	
	
	public DirectoryWatch(File directory, FilenameFilter filter) {
		this.directory = directory;
		this.filter = filter;
		listeners = new ArrayList();
		files = new ArrayList();
	}
	
	private void notifyAdded(Collection list) {
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			((FileChangeListener)i.next()).onFilesAdded(directory, list);
		}
	}
	
	private void notifyRemoved(Collection list) {
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			((FileChangeListener)i.next()).onFilesRemoved(directory, list);
		}
	}
	
	public void scan() {
		String[] list = directory.list(filter);
		// A null listing, as File.list returns for a missing or unreadable directory, skips the
		// scan and keeps the old list, so no removals are reported.
		if (list != null) {
			Collection current = Arrays.asList(list);
			Collection added = new ArrayList();
			Collection removed = new ArrayList();
			for (Iterator i = current.iterator(); i.hasNext();) {
				String name = (String)i.next();
				if (!files.contains(name))
					added.add(name);
			}
			for (Iterator i = files.iterator(); i.hasNext();) {
				String name = (String)i.next();
				if (!current.contains(name))
					removed.add(name);
			}
			// The new listing replaces the kept one before listeners run, so getFiles inside a
			// callback already shows the new state.
			files = current;
			if (added.size() > 0)
				notifyAdded(added);
			if (removed.size() > 0)
				notifyRemoved(removed);
		}
	}
	
	public void addListener(FileChangeListener l) {
		listeners.add(l);
	}
	
	public void removeListener(FileChangeListener l) {
		listeners.remove(l);
	}
	
	public File getDirectory() {
		return directory;
	}
	
	public Collection getListeners() {
		return listeners;
	}
	
	public Collection getFiles() {
		return files;
	}
	
}

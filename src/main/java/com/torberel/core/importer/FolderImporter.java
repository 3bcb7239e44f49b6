/*
 * Watches one directory through a DirectoryWatch scheduled on the shared FileWatcher. Each newly
 * added file is turned into an import task by the subclass's parseFile and handed to the
 * ImportManager. startWatching schedules the watch with the overridable delay and period, and
 * stopWatching removes it. Removed files are ignored.
 */
package com.torberel.core.importer;

import com.torberel.core.file.DirectoryWatch;
import com.torberel.core.file.FileChangeListener;
import com.torberel.core.file.FileWatcher;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.Iterator;

public abstract class FolderImporter implements FileChangeListener {
	
	private DirectoryWatch watcher = null;
	private ImportManager handler = null;
	
	public FolderImporter(ImportManager handler, File directory, FilenameFilter filter) {
		watcher = new DirectoryWatch(directory, filter);
		watcher.addListener(this);
		this.handler = handler;
	}
	
	public void startWatching() {
		FileWatcher.getInstance().schedule(watcher, getInitialDelay(), getPeriod());
	}
	
	public void stopWatching() {
		FileWatcher.getInstance().remove(watcher);
	}
	
	protected long getInitialDelay() {
		return 0;
	}
	
	protected long getPeriod() {
		return 1000L;
	}

	/**
	 * Callback for adding files to import handler, invoked by watcher.
	 */
	public void onFilesAdded(File directory, Collection names) {
		// Each name is resolved against the watched directory. A null task skips that file;
		// otherwise the manager is made visible before each enqueue.
		for(Iterator i = names.iterator(); i.hasNext();) {
			ImportTask task = parseFile(new File(directory, (String)i.next()));
			if(task != null) {
				handler.setVisible(true);
				handler.enqueue(task);
			}
		}
	}
	
	public void onFilesRemoved(File directory, Collection names) {
		
	}
	
	protected abstract ImportTask parseFile(File file);
	
}

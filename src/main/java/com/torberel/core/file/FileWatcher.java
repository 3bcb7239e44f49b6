/*
 * Process-wide timer task that scans every registered DirectoryWatch, by default at once and then
 * every 1000 ms on a daemon timer thread. The timer is made on the first schedule call and uses
 * that call's delay and period; later calls only add to the list, so their timing is ignored. The
 * watch list is guarded by its own lock, which is held for the whole scan pass, so add and remove
 * wait for a scan in progress.
 */
package com.torberel.core.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class FileWatcher extends TimerTask {
	
	private static FileWatcher instance = null;
	public static final long DELAY = 0;
	public static final long PERIOD = 1000;
	
	public static FileWatcher getInstance() {
		if (instance == null)
			instance = new FileWatcher();
		return instance;
	}
	
	/**
	 * Variables
	 */
	private Timer timer = null;
	private Collection managers = null;
	
	
	private FileWatcher() {
		managers = new ArrayList();
	}
	
	public void addDirectory(File directory, FilenameFilter filter) {
		add(new DirectoryWatch(directory, filter));
	}
	
	public void add(DirectoryWatch manager) {
		schedule(manager, DELAY, PERIOD);
	}
	
	public void schedule(DirectoryWatch manager, long delay, long period) {
		synchronized(managers) {
			managers.add(manager);
		}
		if (timer == null) {
			timer = new Timer(true);
			timer.scheduleAtFixedRate(this, delay, period);
		}
	}
	
	public void remove(DirectoryWatch manager) {
		synchronized(managers) {
			managers.remove(manager);
		}
	}
	
	public void run() {
		synchronized(managers) {
			for (Iterator i = managers.iterator(); i.hasNext();) {
				DirectoryWatch manager = (DirectoryWatch)i.next();
				manager.scan();
			}
		}
	}
	
	public boolean hasManagers() {
		if (managers.size() > 0)
			return true;
		else
			return false;
	}
	
	public Collection getManagers() {
		return managers;
	}
	
}

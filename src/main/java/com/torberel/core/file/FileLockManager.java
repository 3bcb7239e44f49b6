/*
 * Guards a file with an operating-system lock on a companion file named after it with the .lock
 * suffix, in a chosen directory that defaults to the file's own. The holder writes the FileStore
 * to a companion .info file. A caller that fails to lock reads that .info file instead and gets a
 * copy of the store's values. Each manager holds at most one lock; unlock releases it and deletes
 * both companion files.
 */
package com.torberel.core.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Map;

public class FileLockManager {
	
	public static final String LOCK_SUFFIX = ".lock";
	
	public static final String INFO_SUFFIX = ".info";
	
	/**
	 * Variables
	 */
	private File file = null;
	
	private File directory = null;
	
	private FileStore store = null;
	
	private FileLock lock = null;
	
	private FileOutputStream lockStream = null;
	
	
	public FileLockManager(FileStore store, File file) {
		this(store, file, file.getAbsoluteFile().getParentFile());
	}
	
	public FileLockManager(FileStore store, File file, File directory) {
		this.file = file;
		this.directory = directory;
		this.store = store;
	}
	
	private File getLockFile() {
		return new File(directory, new StringBuffer(file.getName()).append(LOCK_SUFFIX).toString());
	}
	
	private File getInfoFile() {
		return new File(directory, new StringBuffer(file.getName()).append(INFO_SUFFIX).toString());
	}
	
	public Map lock() throws IOException {
		return lock(false);
	}
	
	/**
	 * Returns null when the lock was taken and a copy of the store's map otherwise. With hang true
	 * it retries every 250 ms until it succeeds; with hang false it tries once.
	 */
	public Map lock(boolean hang) throws IOException {
		boolean lockAcquired = false;
		if (lock != null)
			throw new FileLockException("A file is already locked using this FileLockManager");
		directory.mkdirs();
		File lockFile = getLockFile();
		File infoFile = getInfoFile();
		do {
			try {
				lockStream = new FileOutputStream(lockFile);
				try {
					// tryLock returns null when another process holds the lock, and
					// OverlappingFileLockException means this JVM already holds it; both leave
					// lockAcquired false.
					lock = lockStream.getChannel().tryLock();
					lockAcquired = (lock != null);
				} catch (OverlappingFileLockException e) {}
			} catch (FileNotFoundException e) {}
			if (hang && !lockAcquired) {
				// The stream is closed between attempts so each retry opens a fresh one and no
				// handle piles up.
				if (lockStream != null) {
					lockStream.close();
					lockStream = null;
				}
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					// Restores the interrupt flag before turning the interruption into an
					// IOException for the caller.
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while waiting for the lock");
				}
			}
		} while (hang && !lockAcquired);
		if (lockAcquired)
			store.write(infoFile);
		else
			store.read(infoFile);
		// Without the lock the stream is closed, so the manager keeps no open handle.
		if (!lockAcquired && lockStream != null) {
			lockStream.close();
			lockStream = null;
		}
		return (lockAcquired) ? null : store.copy();
	}
	
	public void unlock() {
		boolean locked = false;
		try {
			if (lock != null) {
				lock.release();
				lock = null;
				locked = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (lockStream != null) {
				lockStream.close();
				lockStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Companion files are deleted only when this manager released a lock of its own, so a
		// caller that never got the lock leaves the holder's files in place.
		if (locked) {
			File lockFile = getLockFile();
			File infoFile = getInfoFile();
			if (lockFile.exists())
				lockFile.delete();
			if (infoFile.exists())
				infoFile.delete();
		}
	}
	
	public void finalize() {
		unlock();
	}
	
}

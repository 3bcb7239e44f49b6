package com.torberel.client.lightroom;

import com.torberel.client.ClientLockOwner;
import com.torberel.client.network.Computer;
import com.torberel.core.file.FileLockManager;
import com.torberel.core.importer.ImportException;
import com.torberel.core.importer.ImportException2;
import com.torberel.core.importer.ImportResult;
import com.torberel.core.importer.ImportTask;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * An import task that handles a Lightroom import file. The import file is
 * protected with a file lock to ensure that it is read by only one task at
 * a time.
 */
public abstract class LightroomImportJob extends ImportTask
{
	/**
	 * Initializes the task with a priority and the import file.
	 * 
	 * @param priority the integer representing this task's priority
	 * @param file the import file
	 */
	public LightroomImportJob(int priority, File file) {
		super(priority);
		this.file = file;
	}
	
	/**
	 * Locks the import file, then runs the two import steps.
	 * 
	 * @exception ImportException2 if the import file cannot be locked or
	 * the import fails
	 * @exception ImportException if an import step fails
	 */
	public void doWork() throws ImportException2, ImportException {
		// The lock is taken first, so listeners and the import run only once this task holds the
		// file; a lock failure throws before either step.
		acquireLock();
		notifyListeners();
		performImport();
	}

	private void acquireLock() throws ImportException2 {
		
		//let the caller catch this exception
		if ( !file.exists() ) {
			// A missing file means an earlier task already finished, since cleanup deletes it.
			throw new ImportException2(new StringBuffer("Import file has already been processed: ").append(file).toString());
		}
		
		//attempt file lock 
		lock = new FileLockManager(new ClientLockOwner(), file);
		
		try {
			Map lockData = lock.lock();
			// A non-null map means another owner holds the lock; its "HostName" entry names that
			// owner.
			if (lockData != null)	//file is already locked
			{
				throw new ImportException2(new StringBuffer("Unable to obtain a lock on import file: ").append(file).append(", currently in use by: ").append(lockData.get("HostName")).toString());
			}
		}
		catch (IOException iox) {
			throw new ImportException2(new StringBuffer("Error while trying to obtain a lock on import file: ").append(file).toString(), iox);
		}
	}
	
	/**
	 * The subclass hook runs first, while file, host and backup file are still set; the lock is
	 * released only after the import file is deleted.
	 */
	protected final void cleanup() {
		
		this.onCleanup();
		
		//delete import file, if it exists
		if (this.file != null)
		{
			// Deleting the file makes any later task for it fail in acquireLock.
			if ( !file.delete() )
			{
				System.err.println(new StringBuffer("Unable to delete import file: ").append(file).toString());
			}
		}
		//clean up data members
		file = null;
		
		if (lock != null) {
			lock.unlock();
			lock = null;
		}
	
		ImportResult currentState = getResult();
		// The backup is kept when no state exists or its status is 0; any other status deletes it.
		if (currentState != null && currentState.getStatus() != 0)
		{
			if (backupFile != null && backupFile.exists()) {
				backupFile.delete();
			}
		}
		backupFile = null;
		host = null;
	}
	
	protected abstract void onCleanup();
	
	public void setFile(File file) { this.file = file; }
	
	public File getFile() { return file; }
	
	protected String getProjectName() { return projectName; }
	
	protected void setProjectName(String projectName) { 
		this.projectName = projectName;
	}
	
	protected Computer getHost() { return host; }
	
	protected void setHost(Computer host) { 
		this.host = host; 
	}
	
	protected File getBackupFile() { return backupFile; }
	
	protected void setBackupFile(File backupFile) { 
		this.backupFile = backupFile; 
	}
	
	protected abstract void notifyListeners() throws LightroomImportException, ImportException;
	
	protected abstract void performImport() throws ImportException2, ImportException;
	
	public String toString() {
		String displayName = projectName != null ? projectName : "Project";
		if (getState() == 1) {
			displayName = displayName + " (processing...)";
		}
		return displayName;
	}
	
	protected ImportResult createState() {
		// onStateCreated casts to LightroomImportTarget, so this must return that type.
		return new LightroomImportTarget();
	}
	
	protected void onStateCreated(ImportResult state) {
		LightroomImportTarget lightroomState = (LightroomImportTarget) state;
		lightroomState.setProjectName(projectName);
		lightroomState.setHost(host);
		lightroomState.setFile(backupFile);
	}
	
	protected File file = null;
	private FileLockManager lock = null;
	private String projectName = null;
	private Computer host = null;
	private File backupFile = null;
}

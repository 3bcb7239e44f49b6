/*
 * IOException subtype thrown when a lock manager that already holds a lock is asked to lock again.
 */
package com.torberel.core.file;

import java.io.IOException;

public class FileLockException extends IOException {
	
	public FileLockException() {
		super();
	}
	
	public FileLockException(String msg) {
		super(msg);
	}
	
}

/*
 * Checked exception for import failures, offering the message and cause constructors of Exception.
 */
package com.torberel.core.importer;

public class ImportException extends Exception {
	
	public ImportException() {
		super();
	}
	
	public ImportException(String msg) {
		super(msg);
	}
	
	public ImportException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public ImportException(Throwable cause) {
		super(cause);
	}
	
}

/*
 * Checked exception for import failures, with the four standard Exception constructors for message
 * and cause.
 */
package com.torberel.core.importer;

public class ImportException2 extends Exception {

	public ImportException2() {
		super();
	}
	
	public ImportException2(String message) {
		super(message);
	}
	
	public ImportException2(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ImportException2(Throwable cause) {
		super(cause);
	}
	
}

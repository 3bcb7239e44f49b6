package com.torberel.client.lightroom;

import com.torberel.core.importer.ImportException2;

/**
 * <code>LightroomImportException</code> is thrown when a Lightroom import
 * step fails.
 */
public class LightroomImportException extends ImportException2
{
	/**
	 * Creates the exception without a message.
	 */
	public LightroomImportException() { }
	
	/**
	 * Creates the exception with a message.
	 * 
	 * @param message a string describing the error
	 */
	public LightroomImportException(String message) {
		// As a subclass of ImportException2, it can be thrown wherever that type is declared and
		// is caught by its handlers.
		super(message);
	}
	
	/**
	 * Creates the exception with a message and a cause.
	 * 
	 * @param message a string describing the error
	 * @param cause a throwable
	 */
	public LightroomImportException(String message, Throwable cause) {
		// Keeps the cause so the underlying failure stays in the chain.
		super(message, cause);
	}
	
	/**
	 * Initialize the exception with a <code>throwable</code>.
	 * 
	 * @param cause the cause (which is saved for later retrieval by the 
	 * {@link #getCause() getCause} method). (A <tt>null</tt> value is 
	 * permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public LightroomImportException(Throwable cause) {
		super(cause);
	}
}

/*
 * Checked exception for registration failures, such as an unreadable registration file or a wrong
 * line count for its format.
 */
package com.torberel.client.registration;

public class RegistrationException extends Exception {

	public RegistrationException() {
	}

	public RegistrationException(String message) {
		super(message);
	}

	public RegistrationException(String message, Throwable cause) {
		super(message, cause);
	}

	public RegistrationException(Throwable cause) {
		super(cause);
	}

}

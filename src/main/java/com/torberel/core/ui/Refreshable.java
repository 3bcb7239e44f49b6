package com.torberel.core.ui;

/**
 * This interface allows a component to refresh itself.
 */
public interface Refreshable {
	/**
	 * Implementations decide what is refreshed; no argument or result is passed.
	 */
	void refresh();
}

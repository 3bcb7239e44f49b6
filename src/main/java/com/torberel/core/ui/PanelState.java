/*
 * Queries a panel's readiness, completion and back or forward navigation.
 */
package com.torberel.core.ui;

interface PanelState {
	boolean isReady();

	boolean isDone();

	boolean canGoBack();

	boolean canGoForward();
}

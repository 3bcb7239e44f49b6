package com.torberel.core.ui;

/**
 * Extends Refreshable with three parameterless void methods that implementing panes must provide.
 */
public interface PaneLifecycle extends Refreshable
{
	public void getOutputDir();

	public void dismissProgressDialog();

	public void getCurrentPartFile();
}

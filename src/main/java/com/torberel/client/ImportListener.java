package com.torberel.client;

/**
 * Told when a project's import queue changes: an image was queued, imported or dropped.
 */
public interface ImportListener {

	public void onQueueUpdate(ImportQueue queue);
}

package com.torberel.core.importer;

/**
 * Outcome of one run of an ImportTask: status 0 when it completed, 1 when it failed and 2 when
 * it was cancelled.
 */
public class ImportResult {

	private int status;

	public ImportResult() {
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}

package com.torberel.client.registration;

/**
 * The layout of a legacy product .config file: the number of header lines and of lines per record.
 */
public class LineFormat {

	private int headerSize;
	private int recordSize;

	public LineFormat(int headerSize, int recordSize) {
		this.headerSize = headerSize;
		this.recordSize = recordSize;
	}

	public int getHeaderSize() {
		return headerSize;
	}

	public int getRecordSize() {
		return recordSize;
	}
}

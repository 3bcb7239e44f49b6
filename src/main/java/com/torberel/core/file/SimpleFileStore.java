/*
 * FileStore whose read does nothing and whose write leaves an empty file, so the file's existence
 * is all it records.
 */
package com.torberel.core.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * An extension of FileStore which doesn't actually store information.
 * 
 */
public class SimpleFileStore extends FileStore {
	
	public void read(File file) throws IOException {}
	
	/**
	 * Opening the FileOutputStream creates the file or truncates it to zero length.
	 */
	public void write(File file) throws IOException {
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file)));
			writer.flush();
		} finally {
			if (writer != null) writer.close();
		}
	}
	
}

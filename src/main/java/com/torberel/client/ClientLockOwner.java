package com.torberel.client;

import com.torberel.core.file.FileStore;
import com.torberel.utils.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The info kept beside a file this program locks: the HostName of the computer holding it, so
 * that others can tell who has the file.
 */
public class ClientLockOwner extends FileStore {

	public ClientLockOwner() {
		put("HostName", AppSettings.localHost);
	}

	public void read(File file) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			p.load(in);
		}
		finally {
			in.close();
		}
		for (Iterator it = p.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			put(e.getKey(), e.getValue());
		}
	}

	public void write(File file) throws IOException {
		Properties p = new Properties();
		for (Iterator it = entries().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			p.put(e.getKey(), e.getValue());
		}
		OutputStream out = new FileOutputStream(file);
		try {
			p.store(out, null);
		}
		finally {
			out.close();
		}
	}
}

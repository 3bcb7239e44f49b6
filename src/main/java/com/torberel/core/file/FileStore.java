/*
 * Key-value map that subclasses fill through put and persist through read and write. copy returns
 * a shallow HashMap clone, so changes to the returned map do not reach the store.
 */
package com.torberel.core.file;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class FileStore {
	
	private HashMap values = null;
	
	
	public FileStore() {
		values = new HashMap();
	}
	
	protected void put(Object key, Object val) {
		values.put(key, val);
	}
	
	public Object get(Object key) {
		return values.get(key);
	}
	
	public Set entries() {
		return values.entrySet();
	}
	
	public Map copy() {
		return (Map)values.clone();
	}
	
	public abstract void read(File file) throws IOException;
	
	public abstract void write(File file) throws IOException;
	
}

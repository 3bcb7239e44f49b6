package com.torberel.client.network;

import java.io.File;

/**
 * A computer whose projects the program can open: the local one, or another one on the network
 * reached through a shared folder. Computers are equal when name and root are.
 */
public class Computer {

	private String name;
	private File root;

	/**
	 * @param root the data folder of the local computer, or the shared folder of another one
	 */
	public Computer(String name, File root) {
		this.name = name;
		this.root = root;
	}

	public String getName() {
		return name;
	}

	public File getRoot() {
		return root;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Computer))
			return false;
		Computer c = (Computer) o;
		return name.equals(c.name) && root.equals(c.root);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
}

package com.torberel.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows folders and the files with one of the added extensions.
 */
public class ExtensionFileFilter extends FileFilter {

	private List extensions = new ArrayList();

	private String description = "";

	public void addExtension(String extension) {
		extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public boolean accept(File f) {
		if (f.isDirectory())
			return true;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase());
	}
}

package com.torberel.client.album.flush;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * One saved template: its folder under the data directory, holding template.xml and
 * description.txt. Two entries for the same folder are equal.
 */
public class TemplateEntry {

	private File templateDir;

	public TemplateEntry(File templateDir) {
		this.templateDir = templateDir;
	}

	public File getFile() {
		return templateDir;
	}

	public File getTemplateDir() {
		return templateDir;
	}

	public File getTemplateFile() {
		return new File(templateDir, "template.xml");
	}

	public String getName() {
		return TemplateFiles.readDescription(templateDir);
	}

	/**
	 * The second line of description.txt (width / height); 1 when it cannot be read.
	 */
	public double getAspectRatio() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(templateDir, "description.txt")));
			try {
				reader.readLine();
				return Double.parseDouble(reader.readLine());
			} finally {
				reader.close();
			}
		} catch (Exception ex) {
			return 1d;
		}
	}

	public boolean equals(Object o) {
		return (o instanceof TemplateEntry) && ((TemplateEntry) o).templateDir.equals(templateDir);
	}

	public int hashCode() {
		return templateDir.hashCode();
	}

	public String toString() {
		return getName();
	}
}

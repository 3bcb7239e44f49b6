package com.torberel.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A project's own settings, kept in settings.xml in the project folder: the price list its
 * sizes are priced by, the customer id and job type sent with its orders, and the name and size
 * last given to a new composite.
 */
public class CompositeSettings {

	private File file;
	private Properties values = new Properties();

	/**
	 * Reads the file when the project has one.
	 */
	public CompositeSettings(ImageProject project) {
		file = new File(project.getProjectDir(), "settings.xml");
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					values.loadFromXML(in);
				}
				finally {
					in.close();
				}
			}
			catch (IOException e) {
				System.err.println("Could not read " + file + ": " + e);
			}
		}
	}

	public String getPriceListName() {
		return values.getProperty("PriceListName");
	}

	public void setPriceListName(String name) {
		values.setProperty("PriceListName", name);
	}

	public String getCustomerId() {
		return values.getProperty("CustomerId", "");
	}

	public void setCustomerId(String id) {
		values.setProperty("CustomerId", id);
	}

	public String getJobType() {
		return values.getProperty("JobType", "");
	}

	public void setJobType(String type) {
		values.setProperty("JobType", type);
	}

	public String getCompositeName() {
		return values.getProperty("CompositeName");
	}

	public void setCompositeName(String name) {
		values.setProperty("CompositeName", name);
	}

	public String getCompositeWidth() {
		return values.getProperty("CompositeWidth");
	}

	public void setCompositeWidth(String width) {
		values.setProperty("CompositeWidth", width);
	}

	public String getCompositeHeight() {
		return values.getProperty("CompositeHeight");
	}

	public void setCompositeHeight(String height) {
		values.setProperty("CompositeHeight", height);
	}

	/**
	 * A failed write is logged only.
	 */
	public void save() {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				values.storeToXML(out, null);
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			System.err.println("Could not write " + file + ": " + e);
		}
	}
}

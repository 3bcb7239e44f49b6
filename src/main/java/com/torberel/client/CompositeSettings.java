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
 * sizes are priced by, and the customer id and job type sent with its orders.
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

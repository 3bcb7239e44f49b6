package com.torberel.client;

import com.torberel.client.webalbum.AlbumReview;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * A project's own settings, kept in settings.xml in the project folder: the price list its
 * sizes are priced by, the customer id and job type sent with its orders, and the name and size
 * last given to a new composite, and the albums and image groups hosted online for review.
 */
public class CompositeSettings {

	private File file;
	private Properties values = new Properties();
	private ArrayList albumEntries = new ArrayList();
	private static final String ALBUM_REVIEW = "AlbumReview.";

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
		for (int i = 0; values.getProperty(ALBUM_REVIEW + i + ".name") != null; i++) {
			albumEntries.add(new AlbumReview((String) values.remove(ALBUM_REVIEW + i + ".name"),
					(String) values.remove(ALBUM_REVIEW + i + ".id"), (String) values.remove(ALBUM_REVIEW + i + ".type")));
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
	 * The hosted albums (AlbumReview); changes to the list are written by save.
	 */
	public ArrayList getAlbumEntries() {
		return albumEntries;
	}

	public void addAlbumEntry(String localAlbumName, String remoteAlbumId, String type) {
		albumEntries.add(new AlbumReview(localAlbumName, remoteAlbumId, type));
	}

	/**
	 * A failed write is logged only.
	 */
	public void save() {
		Properties all = new Properties();
		all.putAll(values);
		for (int i = 0; i < albumEntries.size(); i++) {
			AlbumReview entry = (AlbumReview) albumEntries.get(i);
			all.setProperty(ALBUM_REVIEW + i + ".name", entry.getLocalAlbumName());
			all.setProperty(ALBUM_REVIEW + i + ".id", entry.getRemoteAlbumId());
			all.setProperty(ALBUM_REVIEW + i + ".type", entry.getAlbumType());
		}
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				all.storeToXML(out, null);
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

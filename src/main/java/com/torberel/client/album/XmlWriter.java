package com.torberel.client.album;

import com.torberel.utils.AppSettings;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Puts an album catalog file in place and reads it into the AlbumCatalog. A file missing from the
 * data folder is first written there from the catalog that ships with the program
 * (albums/&lt;folder&gt;/&lt;file&gt; on the class path).
 */
public class XmlWriter {

	public void write(String path, String orderId) {
		File file = new File(path);
		try {
			if (!file.exists())
				install(file);
			AlbumCatalog.getInstance().read(XmlUtils.parseXml(file).getDocumentElement(), file);
		} catch (Exception e) {
			System.err.println("Could not read the album catalog " + path + ": " + e);
		}
	}

	private static void install(File file) throws Exception {
		InputStream in = XmlWriter.class.getResourceAsStream("/albums/" + file.getParentFile().getName() + "/" + file.getName());
		if (in == null)
			return;
		file.getParentFile().mkdirs();
		try {
			Files.copy(in, file.toPath());
		} finally {
			in.close();
		}
	}

	/**
	 * The folder of a catalog key: the text before its last underscore names it.
	 */
	public static String pathPrefix(String key) {
		return AppSettings.getAlbumsDir() + File.separator + key.substring(0, key.lastIndexOf("_")) + File.separator;
	}
}

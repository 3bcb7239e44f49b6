package com.torberel.update;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Puts downloaded program files in place: each downloaded file replaces its destination,
 * whose .log then holds the new version.
 */
public class Updater {

	public static void runUpdate(HashMap files, HashMap versions) {
		for (Iterator i = files.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			File dest = (File) entry.getValue();
			try {
				Files.move(((File) entry.getKey()).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				FileWriter log = new FileWriter(dest.getPath() + ".log");
				log.write((String) versions.get(dest));
				log.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException("Could not put " + dest.getPath() + " in place", e);
			}
		}
	}
}

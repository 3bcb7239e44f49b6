package com.torberel.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Downloader {

	// the download address of the server setting; callers append their query parameters
	public static String getServerUrl() {
		return AppSettings.serverUrl + "?";
	}

	public static void download(URL url, File dest) throws IOException {
		InputStream in = url.openStream();
		try {
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
	}
}

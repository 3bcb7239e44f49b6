package com.torberel.utils;

import com.torberel.core.ui.common.ProgressView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Downloader {

	// the address of the update log on the update server setting; callers append the query
	public static String BASE_URL = AppSettings.updateServerUrl + "updates/update_log.php";

	// the download address of the lab server setting; callers append their query parameters
	public static String getServerUrl() {
		return AppSettings.labServerUrl + "?";
	}

	public static void download(URL url, File dest) throws IOException {
		download(url, dest, null);
	}

	/**
	 * Copies the url to dest, showing the bytes read on the progress view.
	 *
	 * @return false when fewer bytes came than the server announced
	 */
	public static boolean download(URL url, File dest, ProgressView progress) throws IOException {
		URLConnection connection = url.openConnection();
		int length = connection.getContentLength();
		if (progress != null) {
			progress.startProgress(length);
		}
		InputStream in = connection.getInputStream();
		OutputStream out;
		try {
			out = new FileOutputStream(dest);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		long total = 0;
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				total += n;
				if (progress != null) {
					progress.updateProgress((int) total - 1);
				}
			}
		} finally {
			in.close();
			out.close();
		}
		return length < 0 || total == length;
	}
}

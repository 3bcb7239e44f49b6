package com.torberel.client.network;

import com.torberel.utils.AppSettings;
import com.torberel.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Reaches other computers' projects through their shared folders: the files of a remote
 * project are read and written under the share, and copies of them made with copyRemoteFile.
 */
public class ConnectionManager {

	/**
	 * Works on the local computer's projects again.
	 */
	public static void connect() {
		AppSettings.setCurrentComputer(AppSettings.localComputer);
	}

	/**
	 * Whether the computer's name can be resolved on the network.
	 */
	public static boolean isReachable(String name) {
		try {
			InetAddress.getByName(name);
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * The absolute form of a local data path, which other computers reach below their share of
	 * its first folder.
	 */
	public static File toNetworkFile(File file) {
		return file.getAbsoluteFile();
	}

	/**
	 * Copies a file from or to another computer's share; false when it could not be copied.
	 */
	public static boolean copyRemoteFile(File source, File target) {
		try {
			target.getAbsoluteFile().getParentFile().mkdirs();
			FileUtils.copyFile(source, target);
			return true;
		}
		catch (IOException e) {
			System.err.println("Could not copy " + source + " to " + target + ": " + e);
			return false;
		}
	}
}

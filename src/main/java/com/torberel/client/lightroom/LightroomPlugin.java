/*
 * Works out where the Lightroom export plugin lives on disk: the Lightroom modules directory for
 * the current OS, the plugin folder inside it, the settings file in that folder, and the plugin
 * archive in the working directory. One lazily created instance serves all callers. Whether the
 * plugin is installed depends only on whether the plugin folder exists.
 */
package com.torberel.client.lightroom;

import com.torberel.utils.AppSettings;

import java.io.File;

public class LightroomPlugin
{
	
	/**
	 * Returns the shared instance.
	 */
	public static LightroomPlugin getInstance() {
		return SingletonHolder.getInstance();
	}
	
	/**
	 * The holder class is loaded only on the first getInstance call, so the instance is built
	 * once, lazily, under the JVM's class-initialization locking.
	 */
	private static class SingletonHolder {
		
		private static final LightroomPlugin instance = new LightroomPlugin();
		
		static LightroomPlugin getInstance() {
			return instance;
		}
	}
	
	private LightroomPlugin() {
		//singleton pattern
	}
	
	
	//constants
	public static final String pluginZipName = "lpds.lrdevplugin.zip";
	public static final String settingsFileName = "settings.txt";
	
	
	//plugin locations
	public File getModulesDirectory() {
		
		File modulesDirectory = null;
		
		String userHome = AppSettings.userHome;
		
		if (AppSettings.isMac) {
			modulesDirectory = new File("/Library/Application Support/Adobe/Lightroom/Modules");
		}
		else if (AppSettings.getOsName().indexOf("Vista") != -1) {
			final String username = System.getProperty("user.name");
			// Keeps the text before the first ":\" as the drive, so "C:\Documents and Settings\x"
			// gives "C" and the path becomes "C:\Users\<user.name>". A home path without ":\"
			// makes substring throw.
			final String drive = userHome.substring(0, userHome.indexOf(":\\"));
			final String path = new StringBuffer(drive)
					.append(":").append(File.separator)
					.append("Users").append(File.separator)
					.append(username)
					.toString();
			modulesDirectory = new File(path, "AppData\\Roaming\\Adobe\\Lightroom\\Modules");
		}
		else {
			modulesDirectory = new File(userHome, "Application Data\\Adobe\\Lightroom\\Modules");
		}
		
		return modulesDirectory;
	}
	
	public File getPluginFolder() {
		String zipPath = pluginZipName;
		// Drops only the last extension, so "lpds.lrdevplugin.zip" gives the folder name
		// "lpds.lrdevplugin".
		int ixDot = zipPath.lastIndexOf(".");
		String pluginFolderName = zipPath.substring(0, ixDot);
		return new File( getModulesDirectory(), pluginFolderName );
	}
	
	public File getPluginZip() {
		
		//the plugin archive is expected in the current directory
		
		File pluginZip = new File(pluginZipName);		
		
		return pluginZip;
	}
	
	public File getSettingsFile() {
		return new File( getPluginFolder(), settingsFileName );
	}
	
	public boolean isInstalled() {
		return getPluginFolder().exists();
	}
}

package com.torberel.utils;

import java.awt.Desktop;
import java.net.URI;

public class BrowserLauncher {

	// opens the address in the system's web browser; a failure is only reported
	public static void open(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			System.err.println(" COULD NOT OPEN THE BROWSER FOR " + url + " " + e);
		}
	}
}

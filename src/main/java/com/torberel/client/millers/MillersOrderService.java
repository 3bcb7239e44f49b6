package com.torberel.client.millers;

import com.torberel.utils.AppSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the lab's order database whether an uploaded order (or file order) is registered. The
 * reply holds "1" when it is; null when the database could not be asked.
 */
public class MillersOrderService {

	public static String checkOrderRegistered(String orderNumber) {
		return query("order", orderNumber);
	}

	public static String checkFileOrderRegistered(String orderNumber) {
		return query("file", orderNumber);
	}

	private static String query(String kind, String orderNumber) {
		try {
			URL url = new URL(AppSettings.labServerUrl + "?f=orderquery&kind=" + kind + "&order=" + URLEncoder.encode(String.valueOf(orderNumber), "UTF-8"));
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
			try {
				return in.readLine();
			}
			finally {
				in.close();
			}
		}
		catch (Exception e) {
			System.err.println("Could not query the order database: " + e);
			return null;
		}
	}
}

package com.torberel.client.webalbum;

import com.torberel.utils.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Client of the online-services server. A call is a GET of
 * serverUrl + "dslp_api.php?function=NAME&amp;parameters=VALUE"; the reply is text whose records are
 * separated by "|-|", the first being "accept" when the server agrees.
 */
public class WebAlbumConfig {

	/** Base URL of the server, ending in "/": the server URL setting. */
	public static String serverUrl = AppSettings.serverUrl;

	/** Start of a call URL (storefront order automation appends "function=...&parameters=..."). */
	public static String baseUrl = serverUrl + "dslp_api.php?";

	private static final String RECORD_SEPARATOR = "|-|";

	/** "accept" followed by the registered product ids (each optionally ",1" when registered with an alt key). */
	public static ArrayList getRegisteredComponents(String photographerId) throws IOException {
		return call("get_registered_components", photographerId);
	}

	/** The product ids bought on the photographer's account. */
	public static ArrayList fetchAccountItems(String photographerId) throws IOException {
		return call("get_account_items", photographerId);
	}

	/** "accept" followed by "labId=count" for each lab with new storefront orders of the photographer. */
	public static ArrayList getLabOrderCounts(String labId, String photographerId) throws IOException {
		return call("get_lab_order_counts", labId + "|*|" + photographerId);
	}

	/** Sets a storefront order to processed on the server. */
	public static void markOrderProcessed(String orderNumber) throws IOException {
		ArrayList reply = call("market_order_processed", orderNumber);
		if (reply.isEmpty() || !"accept".equals(reply.get(0))) {
			throw new IOException("Order " + orderNumber + " was not set to processed");
		}
	}

	private static ArrayList call(String function, String parameters) throws IOException {
		URL url = new URL(serverUrl + "dslp_api.php?function=" + function + "&parameters=" + URLEncoder.encode(parameters, "UTF-8"));
		InputStream in = url.openStream();
		String reply;
		try {
			reply = new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
		ArrayList records = new ArrayList();
		String[] parts = reply.split(Pattern.quote(RECORD_SEPARATOR));
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().length() > 0) {
				records.add(parts[i].trim());
			}
		}
		return records;
	}
}

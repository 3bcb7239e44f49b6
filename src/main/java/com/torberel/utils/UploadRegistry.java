package com.torberel.utils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Tells the lab server about an upload before it starts, and that it ended.
 */
public class UploadRegistry {

	/**
	 * The reply's first element is the upload's id.
	 */
	public static ArrayList register(String photographerId, String size, String labAddress) throws IOException {
		return AddressLookup.request(AppSettings.labServerUrl, "register", "pid=" + AddressLookup.encode(photographerId)
				+ "&size=" + AddressLookup.encode(size) + "&address=" + AddressLookup.encode(labAddress));
	}

	public static void complete(String id) throws IOException {
		AddressLookup.request(AppSettings.labServerUrl, "complete", "id=" + AddressLookup.encode(id));
	}
}

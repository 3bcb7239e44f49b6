package com.torberel.utils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Reports a sent order to the web server: its id, lab type, photographer, image count and the
 * quantity of each size (size=qty, joined by ",").
 */
public class OrderRegistry {

	public static void register(String serverUrl, String orderId, String labType, String photographerId,
			String totalImages, Hashtable sizeTotals) throws IOException {
		StringBuffer sizes = new StringBuffer();
		for (Iterator it = sizeTotals.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			sizes.append(sizes.length() == 0 ? "" : ",").append(e.getKey()).append('=').append(e.getValue());
		}
		AddressLookup.request(serverUrl, "registerorder", "order=" + AddressLookup.encode(orderId) + "&type="
				+ AddressLookup.encode(labType) + "&pid=" + AddressLookup.encode(photographerId) + "&images="
				+ AddressLookup.encode(totalImages) + "&sizes=" + AddressLookup.encode(sizes.toString()));
	}
}

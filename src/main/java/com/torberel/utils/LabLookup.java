package com.torberel.utils;

import java.io.IOException;
import java.util.List;

/**
 * Asks the lab server for the account a lab id stands for.
 */
public class LabLookup {

	/**
	 * "accept" and the account name, or "decline" when the server knows no such lab.
	 */
	public static List lookupLabAccount(String labId) throws IOException {
		return AddressLookup.request(AppSettings.labServerUrl, "labaccount", "lab=" + AddressLookup.encode(labId));
	}
}

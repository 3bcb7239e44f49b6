package com.torberel.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Lookups on the lab server: the hosts that take a lab's uploads and the lab's public key. Every
 * request is a GET of the server address with the query "f=function&params"; a text reply holds
 * one element a line.
 */
public class AddressLookup {

	/**
	 * The upload hosts of a lab address, each "host_port_n".
	 */
	public static ArrayList lookup(String labAddress) throws IOException {
		return request(AppSettings.labServerUrl, "lookup", "address=" + encode(labAddress));
	}

	/**
	 * The lab's public key, X.509 encoded.
	 */
	public static byte[] fetchPublicKey(String serverUrl) throws IOException {
		InputStream in = new URL(serverUrl + "?f=publickey").openStream();
		try {
			return in.readAllBytes();
		}
		finally {
			in.close();
		}
	}

	public static ArrayList request(String serverUrl, String function, String params) throws IOException {
		URL url = new URL(serverUrl + "?f=" + function + "&" + params);
		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
		try {
			ArrayList lines = new ArrayList();
			for (String line; (line = in.readLine()) != null;)
				lines.add(line);
			return lines;
		}
		finally {
			in.close();
		}
	}

	static String encode(String value) throws IOException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
}

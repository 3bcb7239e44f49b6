/*
 * Checks whether the AppSettings.serverUrl address can be reached, with a variant that warns the
 * user in a dialog when it cannot. Also holds small helpers: window disposal on the event dispatch
 * thread, event logging to standard error, tokenizing, month names, state codes and the screen
 * size.
 */
package com.torberel.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Connection checks against the server setting, and small shared helpers.
 */
public class ConnectionChecker {

	/**
	 * Fifty-one codes, DC included. getStates returns this array itself rather than a copy, so
	 * callers must not write into it.
	 */
	private static final String[] STATES = { "AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC",
			"FL", "GA", "HI", "ID", "IL", "IN", "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN",
			"MS", "MO", "MT", "NE", "NV", "NH", "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA",
			"RI", "SC", "SD", "TN", "TX", "UT", "VT", "VA", "WA", "WV", "WI", "WY" };

	public static boolean isConnected() {
		return isReachable(AppSettings.serverUrl);
	}

	// tells the user when there is no connection
	public static boolean isConnected(Component parent) {
		if (isConnected()) {
			return true;
		}
		DialogUtils.showMessage(parent, "<html>Could not connect to the server. Please check your"
				+ "<p>Internet connection and try again.", "No Connection", JOptionPane.WARNING_MESSAGE);
		return false;
	}

	public static boolean isReachable(String url) {
		try {
			// Only a connection is opened, bounded to 5000 ms, and no request is read. Any
			// IOException gives false, including a timeout or a malformed address, since
			// MalformedURLException is an IOException.
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.connect();
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// disposes the window on the event dispatch thread
	public static void closeSafely(final Window window) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				window.dispose();
			}
		});
	}

	public static void logEvent(String event) {
		System.err.println(" EVENT " + event);
	}

	public static ArrayList split(String text, String separator) {
		ArrayList parts = new ArrayList();
		// Each character of separator is its own delimiter, and empty tokens are skipped: "a,,b"
		// split on "," gives [a, b].
		StringTokenizer tokens = new StringTokenizer(text, separator);
		while (tokens.hasMoreTokens()) {
			parts.add(tokens.nextToken());
		}
		return parts;
	}

	// months counted from 2 for January, as the order summary passes Calendar.MONTH + 2
	public static String getMonthName(int month) {
		// 2 gives index 0, January; 13 gives December.
		return new DateFormatSymbols(Locale.US).getMonths()[month - 2];
	}

	public static Object[] getStates() {
		return STATES;
	}

	public static Dimension getScreenSize() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}
}

package com.torberel.client.millers;

/**
 * Reads a quantity text; blank or unreadable text counts as none.
 */
public class QuantityParser {

	public static int parse(String quantity) {
		try {
			return Integer.parseInt(quantity.trim());
		}
		catch (RuntimeException e) {
			return 0;
		}
	}
}

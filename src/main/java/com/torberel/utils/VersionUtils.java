package com.torberel.utils;

public class VersionUtils {

	/**
	 * The numeric part of a version text, e.g. "5.1.2" for "5.1.2 beta".
	 */
	public static String format(String version) {
		int end = 0;
		while (end < version.length() && (Character.isDigit(version.charAt(end)) || version.charAt(end) == '.'))
			end++;
		return version.substring(0, end);
	}
}

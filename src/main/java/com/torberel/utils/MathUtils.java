package com.torberel.utils;

public class MathUtils {

	/**
	 * The value rounded to the given number of decimal places (0 gives a whole number).
	 */
	public static double round(double value, double places) {
		double f = Math.pow(10, places);
		return Math.round(value * f) / f;
	}
}

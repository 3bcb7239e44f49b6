/*
 * Holds integer alignment codes and negative size values, where TOP equals LEFT and RIGHT equals
 * BOTTOM, so one code works on either axis.
 */
package com.torberel.layout;

/**
 * The definition of all constants needed for Layout classes.
 *
 */
public interface TableLayoutConstants {

	public static final int LEFT = 0;
	public static final int TOP = LEFT;

	public static final int CENTER = 1;

	public static final int FULL = 2;

	public static final int BOTTOM = 3;
	public static final int RIGHT = BOTTOM;

	public static final double FILL = -1;
	public static final double PREFERRED = -2;
	public static final double MINIMUM = -3;

	/**
	 * Alignment codes range from 0 to 3.
	 */
	public static final int MIN_ALIGN = LEFT;
	public static final int MAX_ALIGN = BOTTOM;

}

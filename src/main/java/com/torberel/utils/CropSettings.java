package com.torberel.utils;

/**
 * The shape of a print size, "4x6" or "6x4": its short side over its long side, 1.0 for a
 * square print.
 */
public class CropSettings {

	private double scale;

	public CropSettings(double width, double height) {
		scale = Math.min(width, height) / Math.max(width, height);
	}

	public double getScale() {
		return scale;
	}
}

package com.torberel.utils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The turns a lab service asks of a print: a quarter turn clockwise, or a mirror image.
 */
public class ImageUtils {

	public static BufferedImage applyRotation(BufferedImage image) {
		return ImageScaler.rotateImage(image, 90);
	}

	// mirrored left to right
	public static BufferedImage applyFlip(BufferedImage image) {
		BufferedImage flipped = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = flipped.createGraphics();
		g.drawImage(image, image.getWidth(), 0, -image.getWidth(), image.getHeight(), null);
		g.dispose();
		return flipped;
	}
}

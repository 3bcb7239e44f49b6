package com.torberel.client.album.flush;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Turns the alpha channel of an image into a grey mask over white: fully opaque pixels take the
 * given colour at full strength, transparent ones stay white.
 */
public class AlphaInverter {

	private BufferedImage image;
	private Color color;

	public AlphaInverter(BufferedImage image, Color color) {
		this.image = image;
		this.color = color;
	}

	public BufferedImage invert() {
		int w = image.getWidth();
		int h = image.getHeight();
		BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int alpha = (image.getRGB(x, y) >>> 24) & 0xFF;
				int r = 255 - (255 - color.getRed()) * alpha / 255;
				int g = 255 - (255 - color.getGreen()) * alpha / 255;
				int b = 255 - (255 - color.getBlue()) * alpha / 255;
				mask.setRGB(x, y, (r << 16) | (g << 8) | b);
			}
		}
		return mask;
	}
}

package com.torberel.client;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Component helpers; SwingCompat extends it, so both names reach the same bodies.
 */
public class ComponentUtils {

	public static void setFocusable(Component c, boolean focusable) {
		c.setFocusable(focusable);
	}

	public static void setUndecorated(Dialog dialog, boolean undecorated) {
		dialog.setUndecorated(undecorated);
	}

	public static boolean isActive(Window window) {
		return window.isActive();
	}

	// plain text replacement, not a regular expression
	public static String replaceAll(String text, String target, String replacement) {
		return text.replace(target, replacement);
	}

	/**
	 * Reads the pixel size from the image header without decoding the image. A file that cannot be
	 * read as an image gives a RuntimeException.
	 */
	public static Dimension getImageDimensions(File file) {
		try {
			ImageInputStream in = ImageIO.createImageInputStream(file);
			try {
				ImageReader reader = ImageIO.getImageReaders(in).next();
				try {
					reader.setInput(in);
					return new Dimension(reader.getWidth(0), reader.getHeight(0));
				} finally {
					reader.dispose();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}
}

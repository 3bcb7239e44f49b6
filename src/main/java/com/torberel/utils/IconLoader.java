package com.torberel.utils;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.torberel.core.ui.IconResources;

/**
 * Icons from the image folder on the class path (read by core.ui.IconResources). An image the program does not
 * carry comes back as a blank 16x16 icon.
 */
public class IconLoader {

	private static final ImageIcon BLANK = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

	public static ImageIcon loadIcon(String name) {
		ImageIcon icon = IconResources.loadIcon(name);
		return icon != null ? icon : BLANK;
	}

	public static ImageIcon load(String name) {
		return loadIcon(name);
	}

	public static Icon getIcon(String name) {
		return loadIcon(name);
	}
}

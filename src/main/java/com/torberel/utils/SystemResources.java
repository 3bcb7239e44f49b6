package com.torberel.utils;

import javax.swing.ImageIcon;

/**
 * The images of the separate updater program, from the same place as the program's icons.
 */
public class SystemResources
{
	public static ImageIcon getImageIcon(String name)
	{
		return IconLoader.loadIcon(name);
	}
}

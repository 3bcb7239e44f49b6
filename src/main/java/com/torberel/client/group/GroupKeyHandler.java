package com.torberel.client.group;

import com.torberel.utils.ImageItem;

import javax.swing.ImageIcon;

/**
 * A group with a keyboard shortcut (a ranking): the key adds the selected images to it, and the
 * light table marks its images with the group's icon.
 */
public interface GroupKeyHandler {

	public boolean handlesKey(int keyCode);

	public void addImages(ImageItem[] images);

	public boolean matches(ImageItem image);

	public ImageIcon getIcon();
}

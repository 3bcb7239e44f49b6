package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.client.LabOrder;
import com.torberel.utils.ImageItem;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * CompositeImagesGroup is a special group that displays all the images which
 * are taken from a composite image.
 */
public class CompositeImagesGroup extends ImageGroup implements ImageProject.OrderListener {
	public CompositeImagesGroup(ImageProject client) {
		super("Composite Images", client);
	}

	/**
	 * Returns a list of the keys of the images that are from a composite
	 * image.
	 */
	public ArrayList getImageNames() {
		// Builds a new list on each call. It holds the keys of non-deleted images that came from a
		// composite, each key once, in All Images order.
		ArrayList ia = new ArrayList();
		for (Iterator ii = client.getAllImagesList().iterator(); ii.hasNext();) {
			ImageItem image = (ImageItem) ii.next();
			if (image != null && image.isComposite() && !image.isTrashed()) {
				if (!ia.contains(image.getKey())) {
					ia.add(image.getKey());
				}
			}
		}

		return ia;
	}

	/**
	 * Returns a list of the images that are from a composite image.
	 */
	public ArrayList getImages() {
		// Appends newly matching images to the inherited images list and returns that list itself.
		// Entries leave it only through removeImages.
		for (Iterator ii = client.getAllImagesList().iterator(); ii.hasNext();) {
			ImageItem image = (ImageItem) ii.next();
			if (image != null && image.isComposite() && !image.isTrashed()) {
				if (!images.contains(image)) {
					images.add(image);
				}
			}
		}

		return images;
	}

	public void restoreAll() {
		notifyListeners();
	}

	/**
	 * Moves an image within this group and within the All Images group.
	 */
	public void moveImage(ImageItem image, ImageItem insPosition, ImageItem source) {
		// Also moves the image in All Images so that both orders agree.
		super.moveImage(image, insPosition, source);
		client.getAllImagesGroup().moveImage(image, insPosition, source);
	}

	public void moveImages(ArrayList images, ImageItem insPosition, ImageItem sourceGroup) {
		super.moveImages(images, insPosition, sourceGroup);
		client.getAllImagesGroup().moveImages(images, insPosition, sourceGroup);
	}

	/**
	 * Deletes an image from the group.
	 */
	public void removeImages(ImageItem[] oImages) {
		for (int i = 0; i < oImages.length; i++) {
			images.remove(oImages[i]);
		}

		notifyListeners();
	}

	public void removeImage(ImageItem oImage) {
		removeImages(new ImageItem[] { oImage });
	}

	public void onProjectNameChanged(String newName) {
		notifyListeners();
	}

	public boolean isOrdered() {
		return true;
	}

	/**
	 * Order events only refresh listeners.
	 */
	public void onOrderAdded(LabOrder order) {
		notifyListeners();
	}

	public void onOrderChanged(LabOrder order) {
		notifyListeners();
	}
}

/*
 * Derives the Ungrouped view: images from the All Images group that belong to none of the
 * project's groups and are not trashed. getImageNames rebuilds the key list on every call, while
 * getImages updates the inherited images list in place and returns it. Adding only notifies
 * listeners, because membership comes from the other groups, and single moves are passed to the
 * All Images group.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageItem;

import java.util.ArrayList;

public class UngroupedGroup extends ImageGroup {

	/**
	 * Constructor for UngroupedGroup.
	 * 
	 * @param oClient
	 */
	public UngroupedGroup(ImageProject oClient) {
		super("Ungrouped", oClient);
	}

	/**
	 * Returns a list of the keys to the image list that are not in any other
	 * group
	 */
	public ArrayList getImageNames() {
		int i;
		ArrayList ia = new ArrayList();
		String sCurrent;
		boolean bIsInList;
		Object[] groups = client.getGroups();
		// For example, with keys A, B and C, where one group holds B and C is trashed, the result
		// is [A].
		Object[] allImages = client.getAllImagesGroup().getImageNames()
				.toArray();
		for (i = 0; i < allImages.length; i++) {
			sCurrent = (String) allImages[i];
			bIsInList = false;
			for (int iLoop = 0; iLoop < groups.length && !bIsInList; iLoop++) {
				if (((ImageGroup) groups[iLoop]).containsImage(client
						.getImageByKey(sCurrent))
						|| client.getImageByKey(sCurrent).isTrashed()) {
					bIsInList = true;
				}
			}
			// This test also covers a project with no groups, where the inner loop never checks
			// isTrashed.
			if (!bIsInList && (client.getImageByKey(sCurrent) == null || !client.getImageByKey(sCurrent).isTrashed())) {
				ia.add(sCurrent);
			}
		}

		return ia;
	}

	/**
	 * Returns a list of the images that are not in any other group
	 */
	public ArrayList getImages() {
		int i;
		String sCurrent;
		boolean bIsInList;
		Object[] groups = client.getGroups();
		Object[] allImages = client.getAllImagesGroup().getImageNames()
				.toArray();
		for (i = 0; i < allImages.length; i++) {
			sCurrent = (String) allImages[i];
			bIsInList = false;
			for (int iLoop = 0; iLoop < groups.length && !bIsInList; iLoop++) {
				if (((ImageGroup) groups[iLoop]).containsImage(client
						.getImageByKey(sCurrent))
						|| client.getImageByKey(sCurrent).isTrashed()) {
					bIsInList = true;
					// Images that joined a group or were trashed since the last call are dropped
					// from the cached list; newly ungrouped ones are appended at the end, so
					// existing entries keep their order.
					this.images.remove(client.getImageByKey(sCurrent));
				}
			}
			if (client.getImageByKey(sCurrent) != null && client.getImageByKey(sCurrent).isTrashed()) {
				this.images.remove(client.getImageByKey(sCurrent));
			} else if (!bIsInList && !this.images.contains(client.getImageByKey(sCurrent))) {
				this.images.add(client.getImageByKey(sCurrent));
			}
		}

		return this.images;
	}

	public void restoreAll() {
		notifyListeners();
	}

	/**
	 * @see ImageGroup.moveImage(ImageItem, ImageItem, ImageItem)
	 */
	public void moveImage(ImageItem imageToMove, ImageItem insPosition, ImageItem source) {
		// Only the All Images order changes; this group's own list is not touched.
		this.client.getAllImagesGroup().moveImage(imageToMove, insPosition, source);
	}

	/**
	 * Deletes images from the group.
	 */
	public void removeImages(ImageItem[] oImages) {
		for (int i = 0; i < oImages.length; i++) {
			this.images.remove(oImages[i]);
		}

		notifyListeners();
	}

	/**
	 * Deletes an image from the group.
	 */
	public void removeImage(ImageItem oImage) {
		removeImages(new ImageItem[] { oImage });
	}

	/**
	 * Images cannot be placed here directly; listeners are notified so that views recompute the
	 * derived contents.
	 */
	public void addImages(ImageItem[] oImages) {
		notifyListeners();
	}

	public void addImage(ImageItem oImage) {
		notifyListeners();
	}

	public boolean isOrdered() {
		return true;
	}
}

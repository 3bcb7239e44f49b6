package com.torberel.client.webalbum;

import com.torberel.client.ImageProject;
import com.torberel.client.group.Named;
import com.torberel.utils.ImageItem;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class that stores the name and the images of a web album group
 */
public class WebAlbumGroup implements Named {

	/** List of web album listeners */
	private ArrayList listeners = new ArrayList();

	/**
	 * Add a new listener
	 * 
	 * @param listener
	 */
	public void addListener(WebAlbumGroupModified listener) {
		// Duplicates are not checked, so a listener added twice is notified twice.
		listeners.add(listener);
	}
	
	/**
	 * Remove a web album listener from the list
	 * 
	 * @param listener
	 */
	public void removeListener(WebAlbumGroupModified listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Let all of our listeners know that something changed in this group
	 */
	private void fireModified() {
		// Listeners are called synchronously, in the order they were added. A listener that adds
		// or removes listeners during the callback causes a ConcurrentModificationException.
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			WebAlbumGroupModified listener = (WebAlbumGroupModified)i.next();
			listener.onGroupModified(this);
		}		
	}

	/** The name of the web group */
	private String name = null;
	
	/** The images in the group */
	private ArrayList images = new ArrayList();
	
	private ImageProject client = null;
	
	/**
	 * @param name
	 */
	public WebAlbumGroup(ImageProject client, String name) {
		this.client = client;
		this.name = name;
	}
	
	/**
	 * Add an image to the group by the image name
	 * 
	 * @param imageName
	 */
	public void addImageByName(String imageName) {
		addImage(	client.getImageByKey(imageName));
	}
	
	/**
	 * Add an image to the group. Image needs to already 
	 * be stored as a project item
	 * 
	 * @param item
	 */
	public void addImage(ImageItem item) {
		// An image already in the group is ignored and causes no notification.
		if (!images.contains(item)) {
			images.add(item);
			fireModified();
		}
	}	
	
	/**
	 * Add a list of items to the group.
	 * 
	 * @param items
	 */
	public void addImages(ImageItem[] items) {
		if (items == null) {
			return;
		}
		 
		for (int x = 0; x < items.length; x ++) {
			ImageItem item = items[x];
			addImage(item);
		}
		
		// Fires once more after the loop, even if nothing was added. Adding n new items therefore
		// notifies up to n+1 times.
		fireModified();
	}

	/**
	 * Remove the selected image from the group
	 * 
	 * @param imageName
	 */
	public void removeImageByName(String imageName) {
		removeImage(client.getImageByKey(imageName));
	}
	
	/**
	 * Remove the selected image from the group
	 * 
	 * @param item
	 */
	public void removeImage(ImageItem item) {
		// Notifies listeners even if the item was not in the group.
		images.remove(item);		
		fireModified();
	}	
	
	/**
	 * Remove the given items. 
	 * 
	 * @param items
	 */
	public void removeImages(ImageItem[] items) {
		if (items == null) {
			return;
		}
		
		for (int x = 0; x < items.length; x ++) {
			ImageItem item = items[x];
			// One notification per item. Unlike addImages, no extra notification follows the loop.
			removeImage(item);
		}		
	}

	/**
	 * @return All of the images of the group as ImageItems
	 */
	public ArrayList getImages() {
		// Returns the live list. Changes made through it do not notify listeners.
		return images;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// The combo box and the resequence list display this text.
		return name;
	}


	/**
	 * @return The name of the group
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * @param name The new name of the group
	 */
	public void setName(String name) {
		// Renaming does not notify listeners.
		this.name = name;
	}

	/**
	 * Move an image into a new insertion point. Remove it from its original
	 * location and then add it back to a new insertion point
	 * 
	 * @param item
	 * @param previous
	 * @param next
	 */
	public void moveImage(ImageItem item, ImageItem previous, ImageItem next) {
		//remove the item from its old location
		images.remove(item);
		
		//if next is null then this is dropping the item after the 
		//only item that is left in the group, we want to add it as
		//the last item in the group
		if (next == null) {
			// A null next appends the item at the end.
			images.add(item);
		} 
		//if previous is null then we are adding in before the 
		//first item in the group
		else if (previous == null) {
			images.add(0, item);
		}
		else {
			int index;
			// When next is the moved item itself, it goes after previous. Example: in [A,B,C],
			// moving B with previous A removes B to give [A,C], then inserts at index 1 to give
			// [A,B,C].
			if (next == item) {
				index = images.indexOf(previous) + 1;
			} else {
				// Otherwise it goes before next. Example: in [A,B,C], moving A with previous B and
				// next C gives [B,C] after removal, and C's index is 1, so the result is [B,A,C].
				index = images.indexOf(next);
			}
			
			//this is to catch the case where this is the only 
			//	item left in the group
			if (index < 0) {
				// indexOf returns -1 when the reference item is not in the list. The item is then
				// put first.
				index = 0;
			}

			//add the item into this new location again
			images.add(index, item);			
		}

		
		fireModified();
	}	
	
	/**
	 * Definition of the listener interface that gets notified when a web
	 * album group has been modified.
	 */
	public interface WebAlbumGroupModified {
		public void onGroupModified(WebAlbumGroup modifiedGroup);
	}
}// end class

/*
 * Packs image items into a list for drag-and-drop or clipboard transfer: the Integer 1 first, then
 * each item's key in array order. Only one flavor is offered, a serialized-object flavor whose
 * representation class is ArrayList. getTransferData and isDataFlavorSupported check the requested
 * flavor against that same static array, so they always agree.
 */
package com.torberel.client;

import com.torberel.utils.ImageItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

public class ItemTransferable implements Transferable {
	private ArrayList items = new ArrayList();
	/**
	 * Static, so every instance offers this same single flavor.
	 */
	private static DataFlavor[] flavors = {new DataFlavor(new ArrayList().getClass(), "application/x-java-serialized-object")};
	
	public ItemTransferable(ImageItem[] items) {
		// Keys start at index 1 behind this marker; an empty item array still gives a one-entry
		// list.
		this.items.add(0, new Integer(1));
		for (int i = 0; i < items.length; i++) {
			this.items.add(items[i].getKey()); 
		}
	}
	
	//======================================================================================================
	// 			Returns the data for the specified data flavor
	//======================================================================================================
    public Object getTransferData(DataFlavor flavor) {
    	if (flavors.length > 0) {
    		for (int i = 0; i < flavors.length; i++) {
    			if (flavors[i].equals(flavor)) {
    				// Hands back the instance's own list, so a receiver that changes it changes
    				// what later calls return.
    				return items;
    			}
    		}
    	}
    	// An unsupported flavor gives null rather than throwing.
    	return null;
    }
    
	//======================================================================================================
 	// 			Returns the array of flavors in which the data can be provided.
	//======================================================================================================
    public DataFlavor[] getTransferDataFlavors() {
    	return flavors;
    }
    
	//======================================================================================================
	// 			Returns whether the specified flavor is supported.
	//======================================================================================================
    public boolean isDataFlavorSupported(DataFlavor dataflavor) {
       	if (flavors.length > 0) {
    		for (int i = 0; i < flavors.length; i++) {
    			if (flavors[i].equals(dataflavor)) {
    				return true;
    			}
    		}
    	}
       	return false;	
    }
}

/*
 * Carries a dragged photo between album panels as a four-item list: the integer 2, the source
 * panel's session id, the photo id and the layout location. Receivers get that list through the
 * first flavor.
 */
package com.torberel.client.album;

import com.torberel.utils.ImageItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

public class PhotoTransferable implements Transferable {
	private DataFlavor[] flavors = null;
	private ArrayList data = null;
	private static Class photoClass = ImageItem.class;
	private static Class transferableClass = AlbumMatPanel.class;

	public PhotoTransferable(ImageItem photo, AlbumMatPanel panel, String location) {
		this.data = new ArrayList();
		this.data.add(0, new Integer(2));
		this.data.add(panel.sessionId);
		this.data.add(photo.getId());
		this.data.add(location);
		this.initFlavors(this.data);
	}

	private void initFlavors(ArrayList dataArray) {
		// Two flavors are advertised, but getTransferData returns the list only for the first, a
		// JVM-local object reference, and null for any other flavor.
		this.flavors = new DataFlavor[2];
		this.flavors[0] = new DataFlavor(ArrayList.class, "application/x-java-jvm-local-objectref");
		this.flavors[1] = new DataFlavor(AlbumMatPanel.class, "application/x-java-serialized-object");
	}

	public Object getTransferData(DataFlavor f) {
		return f.equals(this.flavors[0]) ? this.data : null;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return this.flavors;
	}

	public boolean isDataFlavorSupported(DataFlavor f) {
		for (int i = 0; i < this.flavors.length; ++i) {
			if (f.equals(this.flavors[i])) {
				return true;
			}
		}

		return false;
	}
}

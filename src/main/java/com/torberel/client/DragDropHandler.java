package com.torberel.client;

import com.torberel.utils.ImageItem;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Drop target for images dragged inside the program. An ItemTransferable carries a list whose
 * first entry is the Integer 1 followed by the images' keys; the keys are looked up in the open
 * project and the listener gets the images and the drop point.
 */
public class DragDropHandler implements DropTargetListener {

	/**
	 * Told about drags over and drops onto the component.
	 */
	public interface DnDListener {
		public void onImagesDropped(ArrayList images, Point point);

		public void onDragOver(Point point);

		public void onDragExit();
	}

	/**
	 * Told about an album photo dropped with its layout style and captions.
	 */
	public interface AlbumImageDropped {
		public void onAlbumImageDropped(ImageItem item, Point point, String layoutStyle, String captions);
	}

	protected DnDListener listener;

	protected DropTarget dropTarget;

	protected AlbumImageDropped albumListener;

	public DragDropHandler(DnDListener listener) {
		this.listener = listener;
	}

	public void setDropTarget(DropTarget dropTarget) {
		this.dropTarget = dropTarget;
	}

	public DropTarget getDropTarget() {
		return dropTarget;
	}

	public void setAlbumListener(AlbumImageDropped albumListener) {
		this.albumListener = albumListener;
	}

	public void dragEnter(DropTargetDragEvent event) {
		event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}

	public void dragOver(DropTargetDragEvent event) {
		event.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		listener.onDragOver(event.getLocation());
	}

	public void dropActionChanged(DropTargetDragEvent event) {
	}

	public void dragExit(DropTargetEvent event) {
		listener.onDragExit();
	}

	public void drop(DropTargetDropEvent event) {
		event.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
		event.dropComplete(handleTransfer(event.getLocation(), event.getTransferable()));
	}

	/**
	 * Hands the dropped images to the listener; also called by the mouse-driven drag of the web
	 * album screens. Returns false when the data holds no images.
	 */
	public boolean handleTransfer(Point point, Transferable transferable) {
		ArrayList images = readImages(transferable);
		if (images == null) {
			listener.onDragExit();
			return false;
		}
		listener.onImagesDropped(images, point);
		return true;
	}

	/**
	 * The images an ItemTransferable carries, or null for anything else.
	 */
	private ArrayList readImages(Transferable transferable) {
		ImageProject project = ImageMain.instance.getCurrentProject();
		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		if (project == null || flavors.length == 0)
			return null;
		List data;
		try {
			data = (List) transferable.getTransferData(flavors[0]);
		} catch (Exception e) {
			return null;
		}
		if (data == null || data.isEmpty() || !new Integer(1).equals(data.get(0)))
			return null;
		ArrayList images = new ArrayList();
		for (int i = 1; i < data.size(); i++) {
			ImageItem image = project.getImageByKey(String.valueOf(data.get(i)));
			if (image != null)
				images.add(image);
		}
		return images;
	}
}

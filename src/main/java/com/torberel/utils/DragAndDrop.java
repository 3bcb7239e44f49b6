package com.torberel.utils;

import java.awt.Point;
import java.awt.datatransfer.Transferable;

public class DragAndDrop {

	/**
	 * A component that items can be dragged out of: it hands over what is under the point when a
	 * drag starts, and is told when the drag ends.
	 */
	public interface DnDSource {

		public Transferable createTransferable(Point point);

		public void clearDraggedGroup(Point point);
	}
}

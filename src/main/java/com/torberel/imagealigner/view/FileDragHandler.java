/*
 * Starts a drag of the selected images of an image list view when a drag gesture is recognised,
 * packing them in an ItemTransferable with a DragSourceHandler as listener. No drag starts while
 * the parent panel reports a run in progress or when nothing is selected.
 */
package com.torberel.imagealigner.view;

import com.torberel.client.ItemTransferable;
import com.torberel.utils.ImageItem;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;

/**
 * Starts dragging the selected images of an ImageListView.
 *
 */

class FileDragHandler implements DragGestureListener {

    // Images shown
    private ImageListView panel;

    FileDragHandler(ImageListView panel) {
        this.panel = panel;
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent dge) {

        if (panel.parentPanel.isInProgress()) {
            return;
        }

        ImageItem[] items = panel.getSelectedPhotos();
        if ((items == null) || (items.length == 0)) {
            return;
        }

        // Start dragging the selected images
        Transferable t = new ItemTransferable(panel.getSelectedPhotos());
        DragSourceListener dsl = new DragSourceHandler(panel);
        try {
            // A null cursor lets the drag system choose its default cursor; if the drag cannot
            // start, the exception is printed and the gesture is ignored.
            dge.startDrag(null, t, dsl);
        } catch (InvalidDnDOperationException idoe) {
            idoe.printStackTrace();
        }
    }

}

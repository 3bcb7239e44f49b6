/*
 * Accepts drops onto an image list view and adds the dropped images to it. Drags are accepted only
 * in the serialized ArrayList flavour and are refused while the parent panel reports a run in
 * progress. On a drop, the list's entries after the first are used as keys and resolved to
 * ImageItems through the project from the view's getClient. The images are then added unless every
 * one of them is already listed.
 */
package com.torberel.imagealigner.view;

import com.torberel.client.ImageProject;
import com.torberel.utils.ImageItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Accepts drop actions processed by ImageListView.
 */
class FileDropHandler implements DropTargetListener {

    /**
     * Project used to resolve keys; it may be null at construction and is fetched again on drop.
     */
    ImageProject resolver;
    DataFlavor flavor;
    ImageListView panel;

    FileDropHandler(ImageListView panel) {
        this.panel = panel;
        try {
            // If this flavour cannot be built, the exception is printed and flavor stays null.
            flavor = new DataFlavor("application/x-java-serialized-object;class=java.util.ArrayList");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        resolver = panel.getClient();
    }

    public void dragEnter(DropTargetDragEvent dtde) {
        int action = dtde.getDropAction();
        if (dtde.isDataFlavorSupported(flavor)) {
            dtde.acceptDrag(action);
        } else {
            dtde.rejectDrag();
        }
    }

    public void dragExit(DropTargetEvent dte) {
    }

    public void dragOver(DropTargetDragEvent dtde) {
        // dragEnter checks only the flavour, so this check, repeated on every move, also refuses a
        // drag that entered before a run started.
        if (panel.parentPanel.isInProgress()) {
            dtde.rejectDrag();
        }
    }

    public void drop(DropTargetDropEvent dtde) {

        if (resolver == null) {
            resolver = panel.getClient();
        }

        if (panel.parentPanel.isInProgress()) {
            dtde.rejectDrop();
            return;
        }

        if (dtde.isDataFlavorSupported(flavor)) {

            // The drop is accepted before the data is read, so dropComplete must follow in every
            // case; the finally block sends it with done false when nothing was extracted,
            // including on the early return.
            dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            boolean done = false;
            try {

                ImageItem[] dropped = extractFiles(dtde);

                if (dropped == null || dropped.length == 0) {
                    done = false;
                    return;
                }

                // The drop is skipped only when every dropped image is already listed; if any is
                // new, the whole dropped set goes to addImages.
                if (!isAlreadyListed(dropped)) {
                    panel.addImages(Arrays.asList(dropped));
                }

                done = true;
            } finally {
                dtde.dropComplete(done);
            }
        } else {
            dtde.rejectDrop();
        }
    }

    private ImageItem[] extractFiles(DropTargetDropEvent dtde) {
        Transferable t = dtde.getTransferable();
        ImageItem[] images = null;

        if (t.isDataFlavorSupported(flavor)) {
            try {
                List dropped = (List) t.getTransferData(flavor);
                // A list with fewer than two entries yields null. Otherwise entry 0 is skipped and
                // each later entry's string is looked up, so a four-entry list gives three images.
                if (null == dropped || dropped.size() < 2) {
                    return images;
                }

                images = new ImageItem[dropped.size() - 1];
                for (int i = 1; i < dropped.size(); i++) {
                    String id = dropped.get(i).toString();
                    ImageItem imageItem = resolver.getImageByKey(id);
                    images[i - 1] = imageItem;
                }

            } catch (UnsupportedFlavorException e) {
                // A failed transfer gives null, which drop treats like an empty drop.
                images = null;
                e.printStackTrace();
            } catch (IOException e) {
                images = null;
                e.printStackTrace();
            }
        }

        return images;
    }

    private boolean isAlreadyListed(ImageItem[] images) {

        boolean contensFound = false;

        if (images == null || images.length <= 0) {
            return contensFound;
        }

        List listedImages = panel.getItems();
        if (listedImages == null) {
            return contensFound;
        }

        // containsAll compares using the items' equals method.
        if (listedImages.containsAll(Arrays.asList(images))) {
            contensFound = true;
        }

        return contensFound;
    }

    /**
     * Applies the same flavour rule as dragEnter when the user changes the drop action.
     */
    public void dropActionChanged(DropTargetDragEvent dtde) {
        int action = dtde.getDropAction();
        if (dtde.isDataFlavorSupported(flavor)) {
            dtde.acceptDrag(action);
        } else {
            dtde.rejectDrag();
        }
    }
}

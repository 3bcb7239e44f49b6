package com.torberel.imagealigner.view;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

/**
 * Drag-source listener of a drag out of an ImageListView: the end of the drag is handed on to
 * the view, as the light table does for its own drags.
 */
class DragSourceHandler extends DragSourceAdapter {

    private ImageListView panel;

    DragSourceHandler(ImageListView panel) {
        this.panel = panel;
    }

    public void dragDropEnd(DragSourceDropEvent dsde) {
        panel.dragDropEnd(dsde);
    }
}

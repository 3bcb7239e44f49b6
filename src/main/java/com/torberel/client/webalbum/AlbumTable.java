/*
 * Thumbnail grid for a web album. The user can select images, drag them to a new position within
 * the grid, and open a popup with Remove and Compare entries. Construction installs a
 * DropTargetTable that wraps MySelectedImagesListener as the drop handler, and registers the table
 * as its own drag gesture listener. MyMouseListener rewrites the inherited selectedItems list on
 * press and release, and the popup and a double click pass that selection to the owning
 * WebAlbumPanel. The mouseInside flag is set by mouse enter and exit and by drag over and exit;
 * dragDropEnd reads it to tell whether a drag finished outside the table. Static accessors give
 * the inner classes and other package classes access to inherited and private state.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.LightTable;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The album table which displays images in thumbnail format.
 * Each table cell value is an instance of <code>ImageItem</code>.
 *
 */
public class AlbumTable extends LightTable
{
    /** The album model */
    private WebAlbumPanel       albumPanel = null;
    /**
     * True while the pointer or a drag is over the table; dragDropEnd reads it to decide whether
     * the dragged images left the table.
     */
    private boolean             mouseInside = false;

    public AlbumTable(WebAlbumPanel model) 
    	{ 
    		super(model);
    		this.albumPanel = model; 	
    		// Rows are 8 taller than a thumbnail, so a thumbnail size of 100 gives 108; onDragOver
    		// also uses this height as its autoscroll step.
    		cellHeight = AppSettings.getThumbnailSize() + 8;
    	}

    protected void installDropTarget() {
        // The handler and the AWT DropTarget are linked both ways: the DropTarget forwards events
        // to the handler, and the handler is then handed the DropTarget, which on Mac also
        // registers it with DragDropHandler.
        dropHandler = new DropTargetTable(new MySelectedImagesListener());
        setDropTarget(new DropTarget(this, dropHandler));
        dropHandler.setDropTarget(getDropTarget());

        // The table itself is the drag gesture listener, so drags that start on it can copy or
        // move images.
        dragSource = DragSource.getDefaultDragSource();
        dragSource.createDefaultDragGestureRecognizer(this,
                                                      DnDConstants.ACTION_COPY_OR_MOVE,
                                                      this);
    }

    public void attachDropTargets(JScrollPane scrollPane)
    {
        // Only on Mac are the scroll pane and its viewport also registered, which ties those
        // components to the same drop handler as the table.
        if (AppSettings.isMac)
        {
            DragDropHandler.registerComponent(dropHandler, scrollPane);
            DragDropHandler.registerComponent(dropHandler,
                                              scrollPane.getViewport());
        }
    }

    /** Installs the mouse listener for the table. */
    protected void installMouseListener()
    {
        // The listener keeps a reference to this table so it can repaint after each selection
        // change.
        MyMouseListener mouseListener       = new MyMouseListener();
        mouseListener.table                 = this;
        addMouseListener(mouseListener);
    }

    /** The selected gallery images handler. */
    private class MyMouseListener extends MouseAdapter
    {
        /**
         * True between press and release; the delayed Mac popup checks it so that only a held
         * button opens the menu.
         */
        volatile boolean pressed = false;
        LightTable table = null;
        
        public void mousePressed(MouseEvent mouseEvent)
        {
            pressed = true;
            // Off Mac the platform popup trigger opens the menu; on Mac an Alt or Meta press does.
            // Neither case changes the selection.
            if (mouseEvent.isPopupTrigger() && AppSettings.isMac == false)
            {
            	showPopup(mouseEvent);
                return;
            }
            else if ((AppSettings.isMac && mouseEvent.isAltDown()) ||
                     (AppSettings.isMac && mouseEvent.isMetaDown()))
            {
            	showPopup(mouseEvent);
                return;
            }

            // getValueAt gives null for a point with no image, which leaves the selection
            // untouched.
            int row     = rowAtPoint(mouseEvent.getPoint());
            int column  = columnAtPoint(mouseEvent.getPoint());
            Object value = getValueAt(row, column);

            if (value == null)
            {
                // do nothing
            }
            else if (mouseEvent.isShiftDown() && selectedItems.size() > 0)
            {
                // selected all images from the anchor
                List list       = tableModelOf(AlbumTable.this).getItems();
                // Shift-click extends from the ends of the existing selection by list position.
                // With the first and last selected items at 3 and 5, a click on 1 selects 1..5, a
                // click on 8 selects 3..8, and a click on 4 keeps the selection. Taking max and
                // min makes the result independent of the order in which the two items were
                // selected.
                int lastIndex =
                        list.indexOf(selectedItems.get(selectedItems.size()-1));
                int firstIndex  = list.indexOf(selectedItems.get(0));
                int anchorIndex = Math.max(firstIndex, lastIndex);
                int beginIndex  = Math.min(firstIndex, lastIndex);
                int endIndex    = list.indexOf(value);

                // Both ranges replace selectedItems with a new list copied from subList, because
                // subList is only a view of the model's list.
                if (endIndex < beginIndex)
                    selectedItems =
                            new ArrayList(list.subList(endIndex,
                                                   anchorIndex + 1));
                else if (endIndex > anchorIndex)
                    selectedItems =
                            new ArrayList(list.subList(beginIndex,
                                                   endIndex  + 1));
                // else keep the current selection
            }
            else if (mouseEvent.isControlDown())
            {
                // toggle selected item
                if (isCellSelected(row, column))
                    selectedItems.remove(value);
                else if (!selectedItems.contains(value))
                    selectedItems.add(value);

                // On Mac a Control press held for 400 ms opens the popup. A background thread
                // waits, then on the event thread shows the menu only if the button is still down,
                // so a quick Control-click only toggles.
                if (AppSettings.isMac && mouseEvent.isControlDown())
                {
                    final MouseEvent theEvent = mouseEvent;
                    (new Thread(new Runnable(){
                        public void run() {
                            try { Thread.sleep(400L); }
                            catch (Exception e)
                                { System.err.println("COULD NOT SLEEP " + e); }

                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    if (pressed)
                                        showPopup(theEvent);
                                }
                            });
                        }
                    })).start();
                }
            }
            else
            {
                // a plain click on an unselected cell selects only that cell
                if (!isCellSelected(row, column))
                {
                    // Pressing a cell that is already selected keeps a multi-selection so it can
                    // be dragged as a whole; mouseReleased narrows it to the clicked item on a
                    // plain release.
                    selectedItems       .clear();

                    if (!selectedItems.contains(value))
                        selectedItems.add(value);
                }
                // else do nothing - preserve existing selection
            }

            table.repaint();
        }

        public void mouseReleased(MouseEvent mouseEvent)
        {
            pressed = false;
            // On platforms where the popup trigger arrives on release, the menu opens here instead
            // of on press.
            if (mouseEvent.isPopupTrigger())
            {
            	showPopup(mouseEvent);
            }

            // Any modifier or popup trigger ends handling here, so the selection made on press
            // stands.
            if (mouseEvent.isShiftDown() || mouseEvent.isControlDown() ||
                    mouseEvent.isAltDown() || mouseEvent.isMetaDown() ||
                    mouseEvent.isPopupTrigger())
                return;

            int row     = rowAtPoint(mouseEvent.getPoint());
            int column  = columnAtPoint(mouseEvent.getPoint());
            Object value = getValueAt(row, column);

            if (value == null)
                return;

            // A plain release selects only the item under the pointer, ending any multi-selection
            // that mousePressed kept.
            selectedItems           .clear();
            selectedItems           .add(value);

            table.repaint();
        }

        public void mouseEntered(MouseEvent e)
            { mouseInside = true; }

        public void mouseExited(MouseEvent e)
            { mouseInside = false; }

        /** Compares the selected images on a double click. */
        public void mouseClicked(MouseEvent event)
        {
            // Single clicks are already handled by press and release; a double click passes the
            // current selection to the panel for comparison.
            if (event.getClickCount() <= 1)
                return;

            modelOf(AlbumTable.this).compareSelected();
        }
    }

    /** Shows the popup menu. */
    public void showPopup(MouseEvent mouseEvent)
    {
        // A new menu is built on each call, with its actions bound to the current panel.
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem menuItem = new JMenuItem("Remove image(s)");

        popupMenu.add(menuItem);
        menuItem.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // A null from getSelectedPhotos means nothing is selected, so a warning is
                    // shown instead of the action.
                    if (getSelectedPhotos() == null)
                    {
                        DialogUtils.showMessage
                            (ImageMain.instance,
                             "Please select image(s) to remove.",
                             "Select image(s)",
                             JOptionPane.WARNING_MESSAGE);

                        return;
                    }
                    modelOf(AlbumTable.this).addSelectedToGroup();
                }
            });
        
        menuItem = new JMenuItem("Compare Image(s)");

        popupMenu.add(menuItem);
        menuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                modelOf(AlbumTable.this).compareSelected();
            }
        });
        // The menu opens at the event's coordinates, relative to this table.
        popupMenu.show(this, mouseEvent.getX(), mouseEvent.getY());
        repaint();
    }
    
    /** Handles images dropped onto the table. */
    private class MySelectedImagesListener implements
            com.torberel.client.DragDropHandler.DnDListener
    {
        public void onImagesDropped(ArrayList selectedImages, Point dropPoint)
        {
            // When dragOrigin is present, a drop onto the cell where the drag started clears the
            // drop marker and moves nothing.
            Point dragFrom              = dragOrigin;
            int column                  = columnAtPoint(dropPoint);
            int row                     = rowAtPoint(dropPoint);

            ImageItem targetImage = (ImageItem)
                    tableModelOf(AlbumTable.this).getValueAt(row, column);

            if (dragFrom != null)
            {
                int beginColumn         = columnAtPoint(dragFrom);
                int beginRow            = rowAtPoint(dragFrom);

                // dropped onto the cell it was dragged from: nothing to move
                if (beginColumn == column && beginRow == row)
                {
                    setDropPoint((Point)null);
                    repaint();
                    return;
                }
            }

            // Column width drives the left-half/right-half test below; 110 is used only when the
            // table has no columns.
            int cellWidth = 110;
            if (getColumnModel().getColumnCount() > 0)
                cellWidth       = getColumnModel().getColumn(0).getWidth();

            List items          = tableModelOf(AlbumTable.this).getItems();

            // A null list is treated as empty, so the insertion index clamps to 0.
            if (items == null)
                    items = new ArrayList();

            WebAlbumGroup sourceGroup  = (WebAlbumGroup)
                    modelOf(AlbumTable.this).getProjectGroup();
            // Images can only be placed into a group; without one, a warning is shown and the drop
            // is ignored.
            if (sourceGroup == null) {
            	
            	DialogUtils.showMessage(modelOf(AlbumTable.this), "Please add a group using the \"+\" button", "Add Group", JOptionPane.WARNING_MESSAGE);
            	return;
            }

            // The target cell's linear index is the insertion point, and a drop in the right half
            // of the cell inserts after it. With 110-wide cells, x = 170 gives 170 % 110 = 60,
            // which is above 55, so the index moves up by one.
            int currentIndex          = tableModelOf(AlbumTable.this)
                                            .toIndex(row, column);

            if ((dropPoint.x % cellWidth) > (cellWidth / 2))
                currentIndex ++;

            // Clamped to the list size, so a drop past the last image appends.
            if (currentIndex > items.size())
                currentIndex = items.size();

            // Set before any image moves, so the panel records the unsaved change.
            modelOf(AlbumTable.this).modified = true;

            Iterator iterator = selectedImages.iterator();
            while (iterator.hasNext())
            {
                ImageItem nextItem      = (ImageItem)iterator.next();

                if (nextItem == null)
                    continue;

                // Each image is handed to the group with the neighbours at the insertion point:
                // the item just before it (null at the start) and the item at it (null at the
                // end).
                ImageItem priorItem     = (currentIndex - 1 < 0)
                                             ? null
                                             : (ImageItem)items.get
                                                         (currentIndex - 1);
                ImageItem postItem      = (currentIndex >= items.size() ||
                                             currentIndex < 0)
                                             ? null
                                             : (ImageItem)items.get
                                                         (currentIndex);
                sourceGroup.moveImage(nextItem, priorItem, postItem);
            }

            // Clears the insertion marker that was drawn during the drag.
            setDropPoint((Point)null);
            repaint();
        }

        public void onDragOver(Point mouseLocation)
        {
            // A drag over the table counts as the pointer being inside, so dragDropEnd will not
            // treat the drop as outside.
            mouseInside = true;

            int column                  = columnAtPoint(mouseLocation);
            int row                     = rowAtPoint(mouseLocation);
            // make sure the image is inside the table range
            ImageItem targetImage       = (ImageItem)
                    tableModelOf(AlbumTable.this).getValueAt(row, column);

            List items          = tableModelOf(AlbumTable.this).getItems();

            if (items == null)
                return;

            // A target that is not found in the item list ends handling with no change to the
            // marker.
            if (items.indexOf(targetImage) == -1)
                return;

            // Uses the same half-cell rule as onImagesDropped, then converts the index back to a
            // row and column so the marker sits at the insertion cell.
            int cellWidth           = getColumnModel().getColumn(0).getWidth();
            int currentIndex        = tableModelOf(AlbumTable.this)
                                            .toIndex(row, column);

            if ((mouseLocation.x % cellWidth) > (cellWidth / 2))
                currentIndex ++;

            row                     = tableModelOf(AlbumTable.this)
                                        .rowOfIndex(currentIndex);
            column                  = tableModelOf(AlbumTable.this)
                                        .columnOfIndex(currentIndex);
            // The marker point holds the cell column in x and the row in y, not pixels; it is
            // compared with the drop point stored by the previous call.
            Point dropPoint         = new Point(column, row);
            Rectangle rect          = getCellRect(row, column, true);
            boolean repaintNeeded   = false;

            // The table repaints when the insertion cell changes. Otherwise, hovering in the top
            // or bottom quarter of the cell shifts the rectangle by half a row, so
            // scrollRectToVisible scrolls the table during the drag.
            if (!dropPoint.equals(dragStartOf(AlbumTable.this)))
                repaintNeeded = true;
            else if (mouseLocation.y < (rect.y + rect.height / 4))
            {
                rect.y -= rowHeightOf(AlbumTable.this) / 2;
                repaintNeeded = true;
            }
            else if (mouseLocation.y > (rect.y + 3 * rect.height / 4))
            {
                rect.y += rowHeightOf(AlbumTable.this) / 2;
                repaintNeeded = true;
            }

            if (repaintNeeded)
            {
                scrollRectToVisible(rect);
                setDropPoint(dropPoint);
                repaint();
            }
        }

        public void onDragExit()
        {
            // Leaving the table marks the pointer as outside and removes the marker.
            mouseInside = false;
            setDropPoint((Point)null);
            repaint();
        }
    }


	public com.torberel.client.DragDropHandler refreshAlbum()
		{ return dropHandler; }

	 /** Ends a drag and updates the album when the drop was outside the table. */
	    public void dragDropEnd(DragSourceDropEvent dse)
	    {
	        // Drag state is reset whatever the outcome of the drop.
	        dragging = false;
	        dragOrigin = null;

	        // A drop outside the table (mouseInside false) passes the selection to the panel's
	        // addSelectedToGroup and marks the panel modified.
	        if (!mouseInside) {
	            modelOf(AlbumTable.this).addSelectedToGroup();
	            albumPanel.modified = true;
	        }
	        
	        repaint();
	    }
	 /** Selects all items of the table. */
	    public void selectAllItems() {
	        // The selection is refilled in place from the model's items, so the same list object
	        // is kept.
	        this.selectedItems.clear();
	        this.selectedItems.addAll(model.getItems());
	        this.repaint();
	    }
	/**
	 * The static accessors below expose inherited and private fields to the inner listeners and
	 * other classes in this package; dragStartOf returns the drop marker, not the drag origin.
	 */
	static LightTable.MyTableModel tableModelOf(AlbumTable albumTable)
		{ return albumTable.model;  }

	static Point anchorPointOf(AlbumTable albumTable)
		{ return albumTable.dragOrigin; }

	static WebAlbumPanel modelOf(AlbumTable albumTable)
		{ return albumTable.albumPanel; }

	static void setMouseInside(AlbumTable albumTable, boolean value)
		{ albumTable.mouseInside = value; }

	static Point dragStartOf(AlbumTable albumTable)
		{ return albumTable.dropPoint; }

	static int rowHeightOf(AlbumTable albumTable)
		{ return albumTable.cellHeight; }

	static ArrayList selectedItemsOf(AlbumTable albumTable)
		{ return albumTable.selectedItems; }

	static void setSelectedItems (AlbumTable albumTable, ArrayList selectedItems)
		{ albumTable.selectedItems = selectedItems; }

}

/*
 * Shows album page images in a light table with a single row. The model puts each item in its own
 * column, and getPreferredSize makes the table one fixed cell width per item wide, so it scrolls
 * sideways. Mouse presses and releases edit the shared selectedItems list: shift extends a range,
 * control toggles an item, and a plain click picks one item. A popup offers compare, rotate,
 * rename and, when enabled, ranking actions on the selection, and a double click compares the
 * selection. Whether a cell is highlighted depends on which window holds the table.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.client.RenameDialog;
import com.torberel.client.LightTable;
import com.torberel.client.album.flush.FlushAlbumWindow;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 *	Light table that shows the images of an album page in a single row.
 */

@SuppressWarnings("unchecked")
public class AlbumTable extends LightTable{
	
	private LightTablePanel parentView = null;
	/**
	 * Thumbnail size plus 30 pixels, so a thumbnail size of 100 gives 130-pixel columns in
	 * getPreferredSize. The field is static, so AppSettings is read once, when the class loads.
	 */
	private static final int cellWidth2 = AppSettings.getThumbnailSize() + (30);

	public AlbumTable(LightTablePanel pane){
		super(pane);
		parentView = pane;
		// Rows use the same thumbnail-plus-30 height as the column width.
		cellHeight = AppSettings.getThumbnailSize() + (30);
	}
	
	/**
	 * Registers this table as the drag gesture listener on the default drag source for copy or
	 * move actions. The cast requires the table to implement DragGestureListener.
	 */
	protected void installDropTarget(){
		dragSource = DragSource.getDefaultDragSource();
		dragSource.createDefaultDragGestureRecognizer(this,
				  DnDConstants.ACTION_COPY_OR_MOVE,
				  (DragGestureListener)this);
	}
	
	/**
	 * Starts with null items, which gives zero rows and zero columns. Auto resize is off so
	 * columns keep their cell width instead of shrinking to the viewport.
	 */
	protected void initModel(){
		model = new AlbumTableModel(null);
		setModel(model);
		super.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		super.setAutoCreateColumnsFromModel(true);
	}
		
	/**
	 * Setting a new model makes the table rebuild its columns from the model, one per item,
	 * because auto-create columns is on.
	 */
	public void setItems(List items){
		model = new AlbumTableModel(items);
		setModel(model);
	}
	
	/**
	 * The listener holds this table so it can repaint it after changing the selection.
	 */
	protected void installMouseListener(){
		AlbumTable.MyMouseListener mouse = new AlbumTable.MyMouseListener();
		mouse.table = this;
		addMouseListener(mouse);
	}
	
	/**
	 * Builds a new menu on each call, so the ranking menu follows the current settings and
	 * selection.
	 */
	public void showPopup(MouseEvent event){
		JPopupMenu mainPopup = new JPopupMenu();
		//Compare photos menu
		JMenuItem comparePhotosMenu = new JMenuItem("Compare Image(s)");
		mainPopup.add(comparePhotosMenu);
		comparePhotosMenu.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				parentView.compareSelected();
			}
		});
		//Rotate menus
		JMenuItem rotateLeftMenu = new JMenuItem("Rotate Left");
		mainPopup.add(rotateLeftMenu);
		rotateLeftMenu.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Reads the selection when the item is chosen. rotate(false) is used for left here
				// and rotate(true) for right below.
				ImageItem[] images = getSelectedPhotos();
				//Check if images were selected
				if(images == null){
					DialogUtils.showMessage(ImageMain.instance, "Please select image(s) to rotate.", "Select image(s)", JOptionPane.WARNING_MESSAGE);
					return;
				}
				// Shows the wait cursor while rotating, then invalidates, validates and repaints
				// so the rotated thumbnails redraw.
				AlbumTable.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				for(int i=0; i < images.length; i++){
					ImageItem ph = images[i];
					ph.rotate(false);
				}
				AlbumTable.this.invalidate();
				AlbumTable.this.validate();
				AlbumTable.this.repaint();
				AlbumTable.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		mainPopup.add(rotateLeftMenu);
		JMenuItem rotateRightMenu = new JMenuItem("Rotate Right");
		rotateRightMenu.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				ImageItem[] images = getSelectedPhotos();
				//Check if images were selected
				if(images == null){
					DialogUtils.showMessage(ImageMain.instance, "Please select image(s) to rotate.", "Select image(s)", JOptionPane.WARNING_MESSAGE);
					return;
				}
				AlbumTable.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				for(int i=0; i < images.length; i++){
					ImageItem ph = images[i];
					ph.rotate(true);
				}
				AlbumTable.this.invalidate();
				AlbumTable.this.validate();
				AlbumTable.this.repaint();
				AlbumTable.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		mainPopup.add(rotateRightMenu);
		//Rename menu
		JMenuItem renameMenu = new JMenuItem("Rename");
		renameMenu.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
		    	// One selected image opens the single-image rename dialog and several open the
		    	// batch form. The owner frame is the parent of the panel's root pane, cast to
		    	// JFrame.
		    	if(getSelectedPhotos().length == 1){
					RenameDialog.show((JFrame)(parentView.getRootPane().getParent()),
						getSelectedPhotos()[0],
						ImageMain.instance.getCurrentProject());
		    	}else if(getSelectedPhotos().length > 1){
		    		ImageItem[] photos = getSelectedPhotos();
		    		RenameDialog.show((JFrame)(parentView.getRootPane().getParent()),
		    				photos,
		    				ImageMain.instance.getCurrentProject());
		    	}
			}	
		});mainPopup.add(renameMenu);
		//Build and show popup menu
		if(ImageMain.popupEnabled){
			// The current project builds the ranking submenu for the panel's selected group and
			// the selected images.
			mainPopup.add(ImageMain.instance.getCurrentProject().createRankingMenu(parentView, parentView.selectedGroup(), this.getSelectedPhotos()));
		}
		// Converts the event point into the panel's coordinates by adding the source component's
		// location. For example, a source at (10,40) and a click at (5,5) show the menu at
		// (15,45).
		Point loc = ((Component)event.getSource()).getLocation();
		mainPopup.show(parentView, loc.x + event.getX(), loc.y + event.getY());
		repaint();	
	}
	
	/**
	 * Selects all items of the table and repaints it.
	 */
	public void refreshAlbum(){
		selectedItems.clear();
		selectedItems.addAll(model.getItems());		
		repaint();		
	}
	
	/**
	 * Returns the preferred size of the JTable.
	 */
	
	public Dimension getPreferredSize(){
		Dimension dim = super.getPreferredSize();
		List photos = model.getItems();
		// Width is the item count times cellWidth2, with the height from JTable. For example, 4
		// items at 130 pixels give 520; null items give 0.
		int width = photos == null ? 0 : photos.size() * cellWidth2;
		return new Dimension(width, dim.height);
	}
	
	/**
	 * Determines whether the cell of the given image is highlighted,
	 * depending on the window that holds the table.
	 */
	protected boolean isHighlighted(Object value) {
		// Checks run in order and the first match returns true. In an image window, images in an
		// open album are highlighted. In a flush album window, or in the main window when pro
		// features are on, images used in composites are highlighted.
		boolean highlight = false;
		ImageItem photo = (ImageItem)value;
		if(getRootPane().getParent() instanceof ImageWindow){
			if(photo.isInOpenAlbum()){
				return true;
			}
		}
		if(getRootPane().getParent() instanceof FlushAlbumWindow) {
			if(photo.isUsedInComposites()){
				return true;
			}
		}
		if(ImageMain.proEnabled){
			if(getRootPane().getParent() instanceof ImageMain){
				if(photo.isUsedInComposites()){
					return true;
				}
			}
		}
		return highlight;
	}

	/**
	 * Table model that shows all items in a single row.
	 */

	@SuppressWarnings("unchecked")
	protected class AlbumTableModel extends MyTableModel{	
	
		public AlbumTableModel(List images){
			super(images);
		}
	
		/**
		 * Returns the number of items as the column count
		 */
		public int getColumnCount(){
			return items == null ? 0 : items.size();
		}	

		/**
		 * Returns 1, or 0 when there are no items
		 */
		public int getRowCount(){
			// A non-null empty list still gives one row with zero columns.
			return items == null ? 0 : 1;
		}
	}
	
	/**
	 * A handler for mouse events that happen in the LightTable.
	 */
	private class MyMouseListener extends MouseAdapter{
		/**
		 * Set on press and cleared on release, so the delayed popup opens only while the button is
		 * still held.
		 */
		boolean pressed = false;
		LightTable table = null;
		
		/**
		 * Toggles the selection of the underlying object.
		 */
		public void mousePressed(MouseEvent e){
			pressed = true;
			// With alternate dragging off, the platform popup trigger opens the menu. With it on,
			// alt or meta presses open it instead.
			if(e.isPopupTrigger()&& !AppSettings.useAltDrag){
				showPopup(e);
			}else if(AppSettings.useAltDrag && e.isAltDown() ){
				showPopup(e);
			}else if(AppSettings.useAltDrag && e.isMetaDown() ){
				showPopup(e);
			} else {
				int row = rowAtPoint(e.getPoint());
				int col = columnAtPoint(e.getPoint());
				Object item = getValueAt(row, col);
				if(item != null){
					// Takes the first and last selected items, orders their indexes, and stretches
					// the range to the clicked item. For example, with a selection at indexes 2
					// and 5, a click at 0 selects 0..5 and a click at 7 selects 2..7. A click
					// between them leaves the selection unchanged.
					if(e.isShiftDown() && selectedItems.size() > 0){
						List items = model.getItems();
						int last = items.indexOf(selectedItems.get(selectedItems.size() - 1));
						int first = items.indexOf(selectedItems.get(0));
						if(first > last){
							int swap = first;
							first = last;
							last = swap;
						}
						int current = items.indexOf(item);
						if(current < first){
							selectedItems = new ArrayList(items.subList(current, last + 1));
						}else if(current > last){
							selectedItems = new ArrayList(items.subList(first, current + 1));
						}
					}else if(e.isControlDown()){
						// Control toggles the item, and the contains check keeps each item in the
						// list only once.
						if(isCellSelected(row, col)){
							selectedItems.remove(item);
						}else{
							if(!selectedItems.contains(item)){
								selectedItems.add(item);
							}
						}
						// With alternate dragging, a control press held for 400 ms opens the
						// popup. The pressed check runs on the event thread through invokeLater.
						if(AppSettings.useAltDrag && e.isControlDown()){
							new Thread(new Runnable(){
								private final MouseEvent event=e;
								public void run(){ 
								try{
									Thread.sleep(400);
								}catch(Exception e){
									System.err.println("COULD NOT SLEEP "+e);
								}
								SwingUtilities.invokeLater(new Runnable(){
									public void run(){
										if(pressed){
											showPopup(event);
										}
									}
								});
								}
							}).start();
						}		
					}else if(!isCellSelected(row, col)){
						// A plain press on an unselected cell makes it the only selection. A press
						// on a selected cell leaves the selection as it is at press time.
						selectedItems.clear();
						if(!selectedItems.contains(item)){
							selectedItems.add(item);
						}
					}
				}
				table.repaint();
			}
		}
		public void mouseReleased(MouseEvent e){
			pressed = false;
			if(e.isPopupTrigger()){
				showPopup(e);
			}
			// A release with no modifier and no popup trigger narrows the selection to the item
			// under the pointer.
			if(!e.isShiftDown() && !e.isControlDown() && !e.isAltDown() && !e.isPopupTrigger()){
				int row = rowAtPoint(e.getPoint());
				int col = columnAtPoint(e.getPoint());
				Object item = getValueAt(row, col);
				selectedItems.clear();
				selectedItems.add(item);
				table.repaint();
			}
		}
		public void mouseClicked(MouseEvent e){
			// Any multiple click compares the current selection.
			if(e.getClickCount() > 1){
				parentView.compareSelected();
				return;
			}
		}
	}
}

/*
 * Thumbnail grid for an image group panel that acts only as a drag source: images can be selected
 * and dragged out, but nothing is dropped onto it. Mouse handling mirrors AlbumTable. Press and
 * release rewrite the inherited selectedItems list, a double click compares the selection, and the
 * popup offers to add the selection to the panel's session or to compare it. refreshAlbum selects
 * every item, and the static accessors let the inner classes and the package reach the table's
 * fields.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.LightTable;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class CatalogTable extends LightTable
{
	private ImageGroupPanel catalog		= null;
	/**
	 * Holds this table for selfOf, which the mouse listener uses to repaint.
	 */
	private CatalogTable self  	= null;

	public CatalogTable(ImageGroupPanel catalog)
	{
		super(catalog);
		this.catalog = catalog;
		this.self = this;
		// As in AlbumTable, rows are 8 taller than a thumbnail, so a size of 100 gives 108.
		cellHeight = AppSettings.getThumbnailSize() + 8;
	}

	/** Installs the drag source listener. */
	protected void installDropTarget()
	{
		// Only a drag gesture recognizer is set up, with the table as its listener, allowing copy
		// or move drags out of it.
		dragSource = DragSource.getDefaultDragSource();
		dragSource.createDefaultDragGestureRecognizer(this,
				DnDConstants.ACTION_COPY_OR_MOVE,
				this);
	}

	/** Installs the mouse listener for the table. */
	protected void installMouseListener()
	{
		addMouseListener(new MyMouseListener());
	}

	/** The selected gallery images listener. */
	private class MyMouseListener extends MouseAdapter
	{
		volatile boolean pressed = false;

		public void mousePressed(MouseEvent mouseEvent)
		{
			pressed = true;
			// Popup opening follows AlbumTable: the platform trigger off Mac, an Alt or Meta press
			// on Mac, with no selection change.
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
				List list		= tableModelOf(CatalogTable.this).getItems();
				// Shift extends between the lowest and highest list positions of the selection.
				// With ends at 2 and 4, clicking 0 selects 0..4, clicking 6 selects 2..6, and
				// clicking 3 changes nothing.
				int lastIndex = list.indexOf
				(selectedItems.get(selectedItems.size()-1));
				int firstIndex	= list.indexOf(selectedItems.get(0));
				int anchorIndex = Math.max(firstIndex, lastIndex);
				int beginIndex	= Math.min(firstIndex, lastIndex);
				int endIndex 	= list.indexOf(value);

				if (endIndex < beginIndex)
					selectedItems	= new ArrayList(list.subList(endIndex,
							anchorIndex + 1));
				else if (endIndex > anchorIndex)
					selectedItems	= new ArrayList(list.subList(beginIndex,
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

				// On Mac, a Control press held for 400 ms opens the popup, checked on the event
				// thread through the pressed flag; a short Control-click only toggles.
				if (AppSettings.isMac && mouseEvent.isControlDown())
				{
					(new Thread(new Runnable()
					{
						public void run()
						{
							try { Thread.sleep(400L); }
							catch (Exception e)
							{ System.err.println("COULD NOT SLEEP " + e); }

							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									if (pressed)
										showPopup(mouseEvent);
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
					// Pressing a cell that is already selected keeps the whole selection for
					// dragging; a plain release later narrows it.
					selectedItems		.clear();

					if (!selectedItems.contains(value))
						selectedItems.add(value);
				}
				// else do nothing - preserve existing selection
			}

			selfOf(CatalogTable.this).repaint();
		}

		public void mouseReleased(MouseEvent mouseEvent)
		{
			pressed = false;
			if (mouseEvent.isPopupTrigger())
			{
				showPopup(mouseEvent);
			}

			// Modified releases keep the result of the press; a plain release on an image selects
			// only that image.
			if (mouseEvent.isShiftDown() || mouseEvent.isControlDown() ||
					mouseEvent.isAltDown() || mouseEvent.isMetaDown() ||
					mouseEvent.isPopupTrigger())
				return;

			int row     = rowAtPoint(mouseEvent.getPoint());
			int column  = columnAtPoint(mouseEvent.getPoint());
			Object value = getValueAt(row, column);

			if (value == null)
				return;

			selectedItems  			.clear();
			selectedItems  			.add(value);

			selfOf(CatalogTable.this).repaint();
		}

		/** Compares the selected images on a double click. */
		public void mouseClicked(MouseEvent event)
		{
			if (event.getClickCount() <= 1)
				return;

			catalogOf(CatalogTable.this).compareSelected();
		}
	}

	public void showPopup(MouseEvent mouseEvent)
	{
		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem("Add image(s)");

		popupMenu.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A null selection shows a warning instead of adding anything.
				if (getSelectedPhotos() == null)
				{
					DialogUtils.showMessage
					(ImageMain.instance,
							"Please select image(s) to add.",
							"Select image(s)",
							JOptionPane.WARNING_MESSAGE);

					return;
				}

				// Adding goes through the panel's session rather than the panel itself.
				catalogOf(CatalogTable.this).getSession().addSelectedImages();
			}
		});

		menuItem = new JMenuItem("Compare Image(s)");

		popupMenu.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				catalogOf(CatalogTable.this).compareSelected();
			}
		});
		
		popupMenu.show(this, mouseEvent.getX(), mouseEvent.getY());
		repaint();
	}
	/**
	 * Replaces the selection with every item in the model and repaints, keeping the same list
	 * object.
	 */
	public void refreshAlbum() {
        this.selectedItems.clear();
        this.selectedItems.addAll(model.getItems());
        this.repaint();
		
	}
	
	    /**
	     * Static accessors open the table's fields to the inner listeners and other classes in
	     * this package.
	     */
	    static ArrayList selectedItemsOf(CatalogTable catalogTable)
	    { return catalogTable.selectedItems; }

	    static LightTable.MyTableModel tableModelOf(CatalogTable catalogTable)
	    { return catalogTable.model;  }

	    static void setSelectedItems (CatalogTable catalogTable, ArrayList selectedItems)
	    { catalogTable.selectedItems = selectedItems; }

	    static CatalogTable selfOf(CatalogTable catalogTable)
	    { return catalogTable.self; }

	    static ImageGroupPanel catalogOf(CatalogTable catalogTable)
	    { return catalogTable.catalog;}
	
}

/*
 * Shows a scaled copy of a design page and forwards user actions to the full-size design panel it
 * mirrors. setScale fixes the design-to-page ratios; toPageCoords multiplies view points by them
 * before drops, drag-overs and piece removal are handed to the design panel, while scaleFrames and
 * hitsAnyPiece divide to bring design geometry down to this view. Drops, drag-overs, drag exits
 * and the popup menu act only while the tool panel is in design mode. Mouse input arrives through
 * PageViewMouseListener, and drags leave carrying a PhotoTransferable that names the design panel
 * as the source.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class InteractivePageView extends AlbumMatPanel {
	private AlbumMatPanel designPanel = null;
	/**
	 * Ratios of design size to this page's size; they are 0 until setScale runs in the
	 * constructor.
	 */
	private double scaleX = 0.0D;
	private double scaleY = 0.0D;
	/**
	 * Where the popup menu was last opened, in this view's coordinates; Remove Image converts it
	 * to design coordinates.
	 */
	public Point popupPoint = null;
	public AlbumPanel2 album = null;
	public InteractivePageView self2 = null;

	public InteractivePageView(AlbumPanel2 album, AlbumMatPanel designPanel, Dimension size, Dimension pageSize, Dimension viewPortSize, Dimension selectedAreaSize, Color shadowColor) {
		super(album, (Map) null, (Map) null, pageSize, viewPortSize, selectedAreaSize, shadowColor);
		this.self2 = this;
		this.album = album;
		this.designPanel = designPanel;
		this.setScale(size);
		this.installMouseListener();
		this.self2 = this;
	}

	/**
	 * For a design of 800 by 600 and a page of 200 by 150, both ratios come out as 4.
	 */
	public void setScale(Dimension designDim) {
		this.scaleX = designDim.getWidth() / this.getPageSize().getWidth();
		this.scaleY = designDim.getHeight() / this.getPageSize().getHeight();
	}

	/**
	 * scaleFrames divides by the current ratios, so setScale must have run before this call.
	 */
	public void setMaps(Map layoutMap, Map photoMap, Map boundsMap) {
		this.setLayouts(layoutMap);
		this.setPhotoMap(photoMap);
		this.scaleFrames(boundsMap);
	}

	public void setPhotoMap(Map photoMap) {
		this.imagesByLocation = photoMap;
	}

	// Converts the given bounds from design coordinates to this view's scale.
	private void scaleFrames(Map boundsMap) {
		Set keys;
		keys = null;
		// Old bounds are dropped first, and each rectangle is rescaled in place, so the
		// Rectangle2D objects in the caller's map are changed too; with a ratio of 4, a frame at x
		// 400 and width 200 becomes x 100 and width 50.
		this.boundsByLocation.clear();
		Object previousEntry = null;
		Iterator entries = boundsMap.entrySet().iterator();

		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			Rectangle2D bounds = (Rectangle2D) entry.getValue();
			bounds.setFrame(bounds.getX() / this.scaleX, bounds.getY() / this.scaleY, bounds.getWidth() / this.scaleX, bounds.getHeight() / this.scaleY);
			this.boundsByLocation.put(entry.getKey(), bounds);
		}

	}

	public void dropImageAt(ImageItem photo, Point point, String layoutType, String location) {
		if (this.album.mainFrame.getToolPanel().isDesignMode()) {
			this.designPanel.dropImageAt(photo, this.toPageCoords(point), layoutType, location);
		}

	}

	public void onDragOver(Point point) {
		if (this.album.mainFrame.getToolPanel().isDesignMode()) {
			this.designPanel.onDragOver(this.toPageCoords(point));
		}

	}

	public void onDragExit() {
		if (this.album.mainFrame.getToolPanel().isDesignMode()) {
			this.designPanel.onDragExit();
		}

	}

	public void dragGestureRecognized(DragGestureEvent e) {
		// The guard skips gestures while a drag is already running, and a drag starts only over a
		// location that holds an image.
		if (!this.dragging) {
			String location = this.locationAt(e.getDragOrigin());
			if (location != null) {
				if (this.imagesByLocation.containsKey(location)) {
					ImageItem photo = (ImageItem) this.imagesByLocation.get(location);
					this.dragging = true;
					this.pressed = false;
					// In touch mode the long-press menu may already be showing, so it is hidden
					// before the drag begins.
					if (AppSettings.touchMode && this.popupMenu != null) {
						this.popupMenu.setVisible(false);
					}

					PhotoTransferable pt = new PhotoTransferable(photo, this.designPanel, location);
					// No drag image is used, and the design panel receives the drag source events.
					e.startDrag(DragSource.DefaultMoveDrop, (Image) null, new Point(0, 0), pt, this.designPanel);
					if (AppSettings.touchMode) {
						this.album.setOrderState(true, this.sessionId, photo.getId());
					}
				}
			}
		}

	}

	/**
	 * Maps a view point to design coordinates by multiplying; with a ratio of 4, view point (50,
	 * 30) becomes (200, 120), truncated to whole pixels.
	 */
	private Point toPageCoords(Point point) {
		return new Point((int) (point.getX() * this.scaleX), (int) (point.getY() * this.scaleY));
	}

	/**
	 * The inverse mapping: it divides by the ratios, so design point (200, 120) becomes (50, 30).
	 */
	public Point hitsAnyPiece(Point point) {
		return new Point((int) (point.getX() / this.scaleX), (int) (point.getY() / this.scaleY));
	}

	public AlbumMatPanel getDesignPanel() {
		return this.designPanel;
	}

	public void setDragging(boolean dragging) {
		this.dragging = dragging;
	}

	protected void installMouseListener() {
		this.addMouseListener(new PageViewMouseListener(this));
	}

	protected void buildPopupMenu(MouseEvent e) {
		// The menu is rebuilt on every opening, so its items always reflect the location under the
		// pointer.
		this.popupMenu = new JPopupMenu();
		this.popupPoint = new Point();
		JMenuItem chooseLayout = new JMenuItem("Select Page Layout");
		chooseLayout.addActionListener(new ActionListener() {
			final InteractivePageView view;

			{
				this.view = InteractivePageView.this;
			}

			public void actionPerformed(ActionEvent e) {
				this.view.selectPageLayout();
			}
		});
		this.popupMenu.add(chooseLayout);
		String location = this.locationAt(e.getPoint());
		// Remove Image is offered only over a location that currently holds an image.
		if (location != null && this.imagesByLocation != null && this.imagesByLocation.containsKey(location)) {
			chooseLayout = new JMenuItem("Remove Image");
			chooseLayout.addActionListener(new ActionListener() {
				final InteractivePageView view;

				{
					this.view = InteractivePageView.this;
				}

				public void actionPerformed(ActionEvent e) {
					this.view.removePieceAtPoint(this.view.popupPoint);
				}
			});
			this.popupMenu.add(chooseLayout);
		}

		JMenuItem clearAll = new JMenuItem("Clear Side");
		clearAll.addActionListener(new ActionListener() {
			final InteractivePageView view;

			{
				this.view = InteractivePageView.this;
			}

			public void actionPerformed(ActionEvent e) {
				this.view.clearSide();
			}
		});
		this.popupMenu.add(clearAll);
		// Composite Designer appears only when templates are enabled.
		if (ImageMain.templatesEnabled) {
			JMenuItem showBB = new JMenuItem("Composite Designer");
			showBB.addActionListener(new ActionListener() {
				final InteractivePageView view;

				{
					this.view = InteractivePageView.this;
				}

				public void actionPerformed(ActionEvent e) {
					this.view.album.mainFrame.openEditorWindow();
				}
			});
			this.popupMenu.add(showBB);
		}

	}

	public void showPopupMenu(MouseEvent e) {
		if (this.album.mainFrame.getToolPanel().isDesignMode()) {
			this.buildPopupMenu(e);
			this.popupMenu.show(e.getComponent(), e.getX(), e.getY());
			// The point is stored after the menu is built, because buildPopupMenu replaces
			// popupPoint with a fresh Point.
			this.popupPoint.setLocation(e.getX(), e.getY());
			// Marks this page as the album's selected page, so album-level actions target it.
			this.album.selectedPage = this;
		}

	}

	protected void selectPageLayout() {
		this.designPanel.selectPageLayout();
	}

	public void clearSide() {
		this.designPanel.clearAllPieces(false);
		this.designPanel.addImageToLayout((Map) null, (String) null);
		this.designPanel.repaint();
	}

	protected void removePieceAtPoint(Point2D point) {
		// The stored view point is scaled up to design coordinates before the design panel removes
		// the piece there.
		this.designPanel.removePieceAtPoint((Point2D) this.toPageCoords((Point) point));
		this.designPanel.repaint();
	}

	public void placeImage(Point2D point) {
		// Unlike removePieceAtPoint above, this scales the point down and calls the inherited
		// removal on this view itself rather than on the design panel.
		super.removePieceAtPoint((Point2D) this.hitsAnyPiece((Point) point));
	}

	// Accessor used by the page view's mouse listener.
	static AlbumMatPanel designPanelOf(InteractivePageView view) {
		return view.designPanel;
	}
}

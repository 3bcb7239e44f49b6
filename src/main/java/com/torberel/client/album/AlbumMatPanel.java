/*
 * Models one mat page: applyLayout turns a catalog layout's openings, given in inches, into pixel
 * bounds per location, and imagesByLocation with cropSetIds records which image and which crop
 * mask sit in each opening. Placing and removing go through place and assign, which report each
 * image to the album panel with direction 1 or -1, and every change ends in changed. changed
 * pushes the page's maps and layout into each view or copy made by createSubPanel and, for a page
 * in the album's page list, refreshes its label and rewrites the page file. Drops arrive through
 * MatDropHandler (light table images or a PhotoTransferable from another page), and clicks through
 * GridMouseListener.
 */
package com.torberel.client.album;

import com.torberel.client.DragDropHandler;
import com.torberel.client.ImageMain;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A mat page of an album: the openings of its layout (a catalog mat) with the images placed in
 * them. Images are dropped from the light table or dragged between pages; every change updates
 * the order through the album and rewrites the page file.
 */
public class AlbumMatPanel extends AlbumItem implements MatComponent, DragGestureListener,
		DragSourceListener, DragDropHandler.DnDListener {
	/**
	 * Shared counter; each page gets the next value as its session ID, which drags carry so
	 * findPage can locate the source page.
	 */
	private static int sessions = 0;

	/**
	 * Location key to ImageItem; a location without an entry is an empty opening.
	 */
	public Map imagesByLocation = new HashMap();
	/**
	 * Location key to pixel rectangle, rebuilt by applyLayout; only these locations accept images.
	 */
	public Map boundsByLocation = new HashMap();
	/**
	 * Location key to the ID of the crop mask the image uses there.
	 */
	public Map cropSetIds = new HashMap();
	public boolean dragging = false;
	public boolean pressed = false;
	public JPopupMenu popupMenu = null;
	public String sessionId = null;
	/**
	 * The page or view this one stands beside or copies.
	 */
	public AlbumMatPanel parent = null;
	protected AlbumPanel2 albumPanel;
	protected String layoutId = null;
	/**
	 * Location -> opening (X, Y, W, H in inches of the page or spread, Shape, Angle, PrintSize).
	 */
	protected Map layout = null;
	protected Dimension offset;
	private Map layouts = null;
	private String hoverLocation = null;
	private boolean closable = false;
	/**
	 * Views and copies made by createSubPanel; changed updates each of them.
	 */
	protected ArrayList subPanels = new ArrayList();

	public AlbumMatPanel(AlbumPanel2 album, Map layouts, Map images, Dimension matSize, Dimension offset,
			Dimension pageSize, Color matColor) {
		super(null, null, matSize, new Dimension(0, 0), pageSize);
		this.albumPanel = album;
		this.layouts = layouts;
		this.offset = offset;
		if (images != null)
			imagesByLocation = images;
		sessionId = String.valueOf(++sessions);
		setBackground(matColor);
		DragDropHandler handler = new MatDropHandler(this);
		setDropTarget(new DropTarget(this, handler));
		handler.setDropTarget(getDropTarget());
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
		addMouseListener(new GridMouseListener());
	}

	/**
	 * A page read back from its page file.
	 */
	public AlbumMatPanel(AlbumPanel2 album, String layoutId, Map layout, Dimension matSize, Dimension offset,
			Dimension pageSize, Map parsedPage, Color matColor) {
		// Layout first, so boundsByLocation exists for the location check below.
		this(album, (Map) null, (Map) null, matSize, offset, pageSize, matColor);
		applyLayout(layoutId, layout);
		String count = (String) parsedPage.get("NumberOfImages");
		// Entries are read as NumberOfImages, then ImageKey0, Location0, CropSetID0 and so on; an
		// image not in the project or a location not in the layout is skipped, and each kept image
		// is marked used once.
		for (int i = 0; count != null && i < Integer.parseInt(count); i++) {
			ImageItem image = album.mainFrame.getCurrentProject().getImageByKey((String) parsedPage.get("ImageKey" + i));
			String location = (String) parsedPage.get("Location" + i);
			if (image == null || !boundsByLocation.containsKey(location))
				continue;
			imagesByLocation.put(location, image);
			cropSetIds.put(location, new Long((String) parsedPage.get("CropSetID" + i)));
			album.markUsed(image, 1);
		}
	}

	// ---- layout

	/**
	 * Sets the mat of the page (null for a blank page) and works out the openings' bounds.
	 */
	public void applyLayout(String id, Map newLayout) {
		layoutId = id;
		layout = newLayout;
		boundsByLocation.clear();
		if (layout == null)
			return;
		Dimension size = getPageSize();
		// Scale from inches to pixels. Example: a 600 x 480 page for a 12 x 10 inch album gives sx
		// = 50 and sy = 48.
		double sx = size.getWidth() / insetSize.getWidth();
		double sy = size.getHeight() / insetSize.getHeight();
		// For a two-page mat the openings are moved left by half the page width (integer
		// division): with offset.width 10 and width 600, shift is 10 - 300 = -290.
		double shift = offset.width - (isSpreadLayout() ? size.width / 2 : 0);
		for (Iterator i = layout.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Map o = (Map) e.getValue();
			// Continuing the example with offset (10, 5) on a one-page mat: an opening at X 1, Y
			// 2, W 4, H 3 becomes the rectangle (60, 101, 200, 144).
			boundsByLocation.put(e.getKey(), new Rectangle2D.Double(num(o, "X") * sx + shift,
					num(o, "Y") * sy + offset.height, num(o, "W") * sx, num(o, "H") * sy));
		}
	}

	private boolean isSpreadLayout() {
		return layoutId != null && "2".equals(albumPanel.getCatalog().getPageField(layoutId, "Pages"));
	}

	private static double num(Map opening, String key) {
		// A missing key counts as 0; values are stored as strings.
		Object v = opening.get(key);
		return v == null ? 0 : Double.parseDouble((String) v);
	}

	public void setLayouts(Map layouts) {
		this.layouts = layouts;
	}

	/**
	 * Sets the layout and places the given image in its first opening.
	 */
	public void addPieceToLayout(Map newLayout, String id, ImageItem image) {
		applyLayout(id, newLayout);
		// The layout is applied before placing, and the first opening in sorted location order
		// takes the image.
		if (image != null && getLocationOrder().size() > 0)
			place((String) getLocationOrder().get(0), image);
		changed();
	}

	public void addImageToLayout(Map newLayout, String id) {
		applyLayout(id, newLayout);
		changed();
	}

	/**
	 * Places the images in the openings in location order; images beyond the openings are left
	 * out.
	 */
	public void relayout(ArrayList images) {
		List order = getLocationOrder();
		// Slot i of the list goes to the i-th location; a null entry leaves its opening empty but
		// still uses it up.
		for (int i = 0; i < images.size() && i < order.size(); i++) {
			if (images.get(i) != null)
				place((String) order.get(i), (ImageItem) images.get(i));
		}
		changed();
	}

	/**
	 * Lays the page out with the default mat for its images plus the new ones.
	 */
	private void placeWithDefault(ArrayList added) {
		// Existing images keep their order and the new ones follow.
		ArrayList images = new ArrayList(getImagesInOrder());
		images.addAll(added);
		List mat = defaultMat(images.size());
		if (mat == null) {
			getToolkit().beep();
			return;
		}
		// Every image is first taken off (and out of the order), then all are placed again on the
		// new mat with fresh crop masks.
		clearAllPieces(false);
		applyLayout((String) mat.get(0), (Map) mat.get(1));
		relayout(images);
	}

	/**
	 * The default mat for that many images, or null when there is none or its layout map is missing.
	 */
	private List defaultMat(int count) {
		// The layouts map is keyed by image count; each value is a list of the mat ID and its
		// layout map.
		List mat = layouts == null ? null : (List) layouts.get(new Integer(count));
		return mat == null || mat.get(1) == null ? null : mat;
	}

	private List getImagesInOrder() {
		ArrayList images = new ArrayList();
		// Images come back in sorted location order, skipping empty openings.
		for (Iterator i = getLocationOrder().iterator(); i.hasNext();) {
			Object image = imagesByLocation.get(i.next());
			if (image != null)
				images.add(image);
		}
		return images;
	}

	public void setPageNumber(int number) {
		setToolTipText("Page " + number);
	}

	// ---- pieces

	private void place(String location, ImageItem image) {
		Map opening = (Map) layout.get(location);
		// The crop is fitted inside the whole image (unit rectangle) to the opening's aspect ratio
		// W / H.
		Rectangle2D.Double full = new Rectangle2D.Double(0, 0, 1, 1);
		double aspect = num(opening, "W") / num(opening, "H");
		// The second mask argument is 1 for an opening wider than tall, 2 for taller than wide and
		// 3 for square.
		CropMask mask = new CropMask((Rectangle2D.Double) CropMask.fillCropRect(full, aspect, image.getRotatedSize()),
				aspect > 1 ? 1 : aspect < 1 ? 2 : 3, 0);
		// A new mask is added to the image on each placement; its ID is what the page stores and
		// saves.
		image.getCropMasks().add(mask);
		imagesByLocation.put(location, image);
		cropSetIds.put(location, new Long(mask.getId()));
		assign(location, image, mask, 1);
	}

	private void assign(String location, ImageItem image, CropMask mask, int direction) {
		String printSize = (String) ((Map) layout.get(location)).get("PrintSize");
		// The album panel derives the image's name from the opening's print size, the mat and the
		// location.
		String key = albumPanel.resolveImageName(printSize, layoutId, location);
		albumPanel.assignImage(image, key, direction, location, layoutId, mask, printSize);
	}

	public void removePiece(String location) {
		ImageItem image = (ImageItem) imagesByLocation.remove(location);
		Long id = (Long) cropSetIds.remove(location);
		if (image != null) {
			// Only an opening that held an image reports direction -1 and triggers changed; an
			// empty location does nothing.
			assign(location, image, id == null ? null : image.findCropById(id), -1);
			changed();
		}
	}

	protected void removePieceAtPoint(Point2D point) {
		String location = locationAt(new Point((int) point.getX(), (int) point.getY()));
		if (location != null)
			removePiece(location);
	}

	/**
	 * Takes every image off the page, and out of the order unless keepOrders.
	 */
	public void clearAllPieces(boolean keepOrders) {
		// Iterates over a copy of the keys because entries are removed inside the loop.
		for (Iterator i = new ArrayList(imagesByLocation.keySet()).iterator(); i.hasNext();) {
			String location = (String) i.next();
			ImageItem image = (ImageItem) imagesByLocation.remove(location);
			Long id = (Long) cropSetIds.remove(location);
			// With keepOrders the images leave the page but are not reported to the album panel.
			if (!keepOrders)
				assign(location, image, id == null ? null : image.findCropById(id), -1);
		}
		// changed runs even when the page was already empty.
		changed();
	}

	public void clearSide() {
		clearAllPieces(false);
		// A null layout makes the page blank and clears every opening's bounds.
		addImageToLayout((Map) null, (String) null);
	}

	/**
	 * A drop at the point: onto an opening (replacing its image), or anywhere else onto the
	 * default mat for one more image. A drag from a page (its session and location given) moves
	 * the image.
	 */
	public void dropImageAt(ImageItem image, Point point, String sourceSession, String sourceLocation) {
		AlbumMatPanel source = sourceSession == null ? null : albumPanel.findPage(sourceSession);
		// Dropping an image back onto its own opening does nothing.
		if (source == this && sourceLocation.equals(locationAt(point)))
			return;
		String location = locationAt(point);
		// The count grows only for an image from elsewhere: a move within the page keeps the same
		// number. This check comes before the source is touched, so a rejected drop leaves the
		// source page as it was.
		if (location == null && defaultMat(getImagesInOrder().size() + (source == this ? 0 : 1)) == null) {
			getToolkit().beep();
			return;
		}
		if (source != null)
			source.removePiece(sourceLocation);
		if (location == null) {
			ArrayList added = new ArrayList();
			added.add(image);
			placeWithDefault(added);
			return;
		}
		// An occupied opening first gives up its image, which is reported with -1, before the new
		// one is placed.
		if (imagesByLocation.containsKey(location))
			removePiece(location);
		place(location, image);
		changed();
	}

	public void updateCropSetFor(String imageId, CropMask mask) {
		for (Iterator i = imagesByLocation.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			// Every location showing that image takes the new mask ID.
			if (((ImageItem) e.getValue()).getId().equals(imageId))
				cropSetIds.put(e.getKey(), new Long(mask.getId()));
		}
		changed();
	}

	/**
	 * Repaints the page and its views and rewrites its page file.
	 */
	protected void changed() {
		repaint();
		for (Iterator i = subPanels.iterator(); i.hasNext();) {
			AlbumMatPanel view = (AlbumMatPanel) i.next();
			// AlbumPageView views get the page's crop IDs, images and bounds; interactive views
			// get the default mats, images and a fresh copy of the bounds.
			if (view instanceof AlbumPageView) {
				((AlbumPageView) view).load(cropSetIds, imagesByLocation, boundsByLocation);
			} else if (view instanceof InteractivePageView) {
				((InteractivePageView) view).setMaps(layouts, imagesByLocation, copyBounds());
			}
			view.layout = layout;
			view.layoutId = layoutId;
			view.repaint();
		}
		// Only a page in the album's page list refreshes its label and saves, so views and copies
		// never write a file through here.
		if (albumPanel.getPages() != null && albumPanel.getPages().contains(this)) {
			albumPanel.refreshLabel(this);
			requestSave();
		}
	}

	/**
	 * Writes the page file: the mat and each image with its location and crop.
	 */
	public void requestSave() {
		File file = albumPanel.getPageFile(this);
		if (file == null)
			return;
		try {
			// PrintWriter does not throw on write failures, so checkError after close turns them
			// into the IOException handled below; a failure to open the file lands there too.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.println("<AlbumPage>");
			writePage(out);
			out.println("</AlbumPage>");
			out.close();
			if (out.checkError())
				throw new IOException("write error");
		} catch (IOException e) {
			System.err.println("Could not save the album page " + file + ": " + e);
			JOptionPane.showMessageDialog(this, "Could not save the album page " + file + ".", "Album",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	protected void writePage(PrintWriter out) {
		// A blank page writes only the AlbumPage element with nothing inside it.
		if (layoutId == null)
			return;
		// MatID and LayoutID both hold the layout ID.
		out.println("\t<MatID>" + layoutId + "</MatID>");
		out.println("\t<LayoutID>" + layoutId + "</LayoutID>");
		for (Iterator i = imagesByLocation.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			out.println("\t<MatImage><Location>" + e.getKey() + "</Location><ImageKey>"
					+ ((ImageItem) e.getValue()).getKey() + "</ImageKey><CropSetID>" + cropSetIds.get(e.getKey())
					+ "</CropSetID></MatImage>");
		}
	}

	// ---- lookups

	public String locationAt(Point point) {
		for (Iterator i = boundsByLocation.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			// Returns the first rectangle in map iteration order that contains the point, or null
			// outside every opening.
			if (((Rectangle2D) e.getValue()).contains(point))
				return (String) e.getKey();
		}
		return null;
	}

	public ArrayList getLocationOrder() {
		ArrayList order = new ArrayList(boundsByLocation.keySet());
		// Locations sort as strings, so a key "10" comes before "2".
		Collections.sort(order);
		return order;
	}

	public Collection getPieces() {
		return imagesByLocation.values();
	}

	public Object getContent() {
		return layout;
	}

	public Map getShapes() {
		if (layout == null)
			return null;
		Map shapes = new HashMap();
		for (Iterator i = boundsByLocation.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Rectangle2D r = (Rectangle2D) e.getValue();
			Map opening = (Map) layout.get(e.getKey());
			// An opening whose Shape is "ellipse" becomes an ellipse in its bounds; every other
			// one stays the rectangle.
			shapes.put(e.getKey(), opening != null && "ellipse".equals(opening.get("Shape"))
					? (Shape) new Ellipse2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()) : r);
		}
		return shapes;
	}

	/**
	 * The rotation of each turned opening, in degrees.
	 */
	public Map getLayoutShapes() {
		Map angles = new HashMap();
		// Openings without an Angle entry are left out, and a page without a layout gives an empty
		// map.
		for (Iterator i = layout == null ? Collections.EMPTY_SET.iterator() : layout.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			if (((Map) e.getValue()).get("Angle") != null)
				angles.put(e.getKey(), new Double(num((Map) e.getValue(), "Angle")));
		}
		return angles;
	}

	public CropMask getCropSetAt(String location) {
		// Requires an image at the location.
		return ((ImageItem) imagesByLocation.get(location)).findCropById((Long) cropSetIds.get(location));
	}

	public Map getCropSetIds() {
		return cropSetIds;
	}

	public void setCropSetMap(Map cropSetIds) {
		this.cropSetIds = cropSetIds;
	}

	public Map getImagesByLocation() {
		return imagesByLocation;
	}

	public String getSessionId() {
		return sessionId;
	}

	// ---- drawing and views

	public void draw(Graphics2D g) {
		Map shapes = getShapes();
		if (shapes == null)
			return;
		for (Iterator i = shapes.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Shape shape = (Shape) e.getValue();
			Rectangle2D r = shape.getBounds2D();
			// Each opening draws on its own copy of the graphics, so its rotation and clip do not
			// carry over to the next.
			Graphics2D g2 = (Graphics2D) g.create();
			Double angle = (Double) getLayoutShapes().get(e.getKey());
			if (angle != null)
				g2.rotate(Math.toRadians(angle.doubleValue()), r.getCenterX(), r.getCenterY());
			ImageItem image = (ImageItem) imagesByLocation.get(e.getKey());
			BufferedImage picture = image == null ? null : image.getThumbnail();
			if (picture != null) {
				Long id = (Long) cropSetIds.get(e.getKey());
				CropMask mask = id == null ? null : image.findCropById(id);
				// Without a mask the whole thumbnail is used.
				Rectangle2D c = mask == null ? new Rectangle2D.Double(0, 0, 1, 1) : mask.getBounds();
				int w = picture.getWidth(), h = picture.getHeight();
				g2.clip(shape);
				// The crop rectangle, in fractions of the image, picks the source area. Example: a
				// 200 x 150 thumbnail with crop (0.1, 0, 0.8, 1) takes x 20 to 180 and y 0 to 150,
				// stretched over the opening's bounds.
				g2.drawImage(picture, (int) r.getX(), (int) r.getY(), (int) r.getMaxX(), (int) r.getMaxY(),
						(int) (c.getX() * w), (int) (c.getY() * h), (int) (c.getMaxX() * w), (int) (c.getMaxY() * h), null);
			} else {
				g2.setColor(Color.lightGray);
				g2.fill(shape);
			}
			if (e.getKey().equals(hoverLocation)) {
				// The hover outline is drawn without the clip so that the shape's edge is not cut
				// off; the rotation still applies.
				g2.setClip(null);
				g2.setColor(Color.blue);
				g2.setStroke(new BasicStroke(2));
				g2.draw(shape);
			}
			g2.dispose();
		}
	}

	/**
	 * A copy of the page at another size: an editable view in the full-screen window, or a copy
	 * to draw (slide show, thumbnails, printing).
	 */
	public MatComponent createSubPanel(Dimension size, Dimension offset, boolean interactive) {
		AlbumMatPanel view;
		if (interactive) {
			// The interactive view is given the page's own image and crop ID maps, so placing or
			// removing images from the view changes the page.
			InteractivePageView v = new InteractivePageView(albumPanel, this, getPageSize(), size, offset, insetSize,
					getBackground());
			v.setMaps(layouts, imagesByLocation, copyBounds());
			v.cropSetIds = cropSetIds;
			view = v;
		} else if (imagesByLocation.isEmpty()) {
			// A page without images becomes a PlaceholderSlot; otherwise a ClosableAlbumItem copy
			// is made.
			view = new PlaceholderSlot(this, size);
		} else {
			view = new ClosableAlbumItem(this, size);
		}
		view.parent = this;
		view.layout = layout;
		view.layoutId = layoutId;
		// Registered so that changed keeps the view's maps and layout in step with the page.
		subPanels.add(view);
		return view;
	}

	/**
	 * The bounds scaled to another page size.
	 */
	protected Map scaledBounds(Dimension size) {
		Map bounds = new HashMap();
		// Example: scaling a 600 x 480 page to 300 x 240 turns (60, 101, 200, 144) into (30, 50.5,
		// 100, 72).
		double sx = size.getWidth() / getPageSize().getWidth();
		double sy = size.getHeight() / getPageSize().getHeight();
		for (Iterator i = boundsByLocation.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Rectangle2D r = (Rectangle2D) e.getValue();
			bounds.put(e.getKey(), new Rectangle2D.Double(r.getX() * sx, r.getY() * sy, r.getWidth() * sx, r.getHeight() * sy));
		}
		return bounds;
	}

	private Map copyBounds() {
		// Same size, so the result holds new rectangles with the same values, which a view can
		// change without moving the page's openings.
		return scaledBounds(getPageSize());
	}

	/**
	 * Detaches a view or copy from the page it was made from.
	 */
	public void removeSubPanel(AlbumMatPanel view) {
		subPanels.remove(view);
		// Removes the view both from this list and from its own parent's list; dispose calls it on
		// itself to leave its parent.
		if (view.parent != null)
			view.parent.subPanels.remove(view);
	}

	/**
	 * MatThumbnail draws the labels itself.
	 */
	public void setShowLabels(boolean show) {
	}

	public void setClosable(boolean closable) {
		this.closable = closable;
	}

	/**
	 * A closable copy lets go of its page once drawn.
	 */
	public void release() {
		// Only a copy made closable and having a parent removes itself.
		if (closable && parent != null)
			parent.removeSubPanel(this);
	}

	public void dispose() {
		removeSubPanel(this);
	}

	// ---- page commands

	/**
	 * Offers the catalog's mats for the page's number of images (and the panoramas).
	 */
	protected void selectPageLayout() {
		String sizeId = albumPanel.getAlbumSetting("AlbumSizeID");
		// A page without images is offered the one-image mats.
		int count = Math.max(1, imagesByLocation.size());
		Map mats = albumPanel.getCatalog().getSizeMats(sizeId, String.valueOf(count));
		ArrayList ids = new ArrayList(mats.keySet());
		for (Iterator i = albumPanel.getCatalog().getSizeEntries(sizeId).keySet().iterator(); i.hasNext();) {
			String id = (String) i.next();
			// Two-page mats of the album size are offered whatever their image count.
			if ("2".equals(albumPanel.getCatalog().getPageField(id, "Pages")) && !ids.contains(id))
				ids.add(id);
		}
		Collections.sort(ids);
		if (ids.isEmpty())
			return;
		String id = (String) JOptionPane.showInputDialog(this, "Page layout:", "Select Page Layout",
				JOptionPane.PLAIN_MESSAGE, null, ids.toArray(), layoutId);
		if (id == null)
			return;
		// A two-page mat is handed to the album panel as a panorama instead of being applied to
		// this page.
		if ("2".equals(albumPanel.getCatalog().getPageField(id, "Pages"))) {
			albumPanel.insertPanorama(this, id, albumPanel.lookupSize(id), null);
			return;
		}
		// The images are taken off in order and placed again on the chosen mat; any beyond its
		// number of openings leave the page and the order.
		ArrayList images = new ArrayList(getImagesInOrder());
		clearAllPieces(false);
		applyLayout(id, albumPanel.lookupSize(id));
		relayout(images);
	}

	protected void buildPopupMenu(final MouseEvent e) {
		// A new menu is built on each trigger; the click point, held in e, decides which items
		// appear and what Remove Image removes.
		popupMenu = new JPopupMenu();
		addItem("Select Page Layout", new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				selectPageLayout();
			}
		});
		// Remove Image appears only over an opening that holds an image.
		if (locationAt(e.getPoint()) != null && imagesByLocation.containsKey(locationAt(e.getPoint()))) {
			addItem("Remove Image", new ActionListener() {
				public void actionPerformed(ActionEvent a) {
					removePieceAtPoint(e.getPoint());
				}
			});
		}
		addItem("Clear Side", new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				clearSide();
			}
		});
		addItem("Insert Page", new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				albumPanel.insertPageAndRefresh(AlbumMatPanel.this);
			}
		});
		addItem("Move Page...", new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				albumPanel.showPageDialog();
			}
		});
		addItem("Remove Page", new ActionListener() {
			public void actionPerformed(ActionEvent a) {
				albumPanel.relayoutPage(AlbumMatPanel.this);
			}
		});
	}

	private void addItem(String text, ActionListener action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(action);
		popupMenu.add(item);
	}

	/**
	 * Clicks on a page of the page grid: select, open in the full-screen view (double click) and
	 * the popup menu.
	 */
	private class GridMouseListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			// Reacts only while this page sits inside the album panel's grid, not in other
			// windows.
			if (!SwingUtilities.isDescendingFrom(AlbumMatPanel.this, albumPanel))
				return;
			albumPanel.selectedPage = AlbumMatPanel.this;
			// The popup trigger is tested on both press and release because platforms differ in
			// which event carries it; Ctrl-click opens the menu too.
			if (e.isPopupTrigger() || e.isControlDown()) {
				buildPopupMenu(e);
				popupMenu.show(AlbumMatPanel.this, e.getX(), e.getY());
			}
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger() && SwingUtilities.isDescendingFrom(AlbumMatPanel.this, albumPanel)) {
				buildPopupMenu(e);
				popupMenu.show(AlbumMatPanel.this, e.getX(), e.getY());
			}
		}

		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() != 2 || !SwingUtilities.isDescendingFrom(AlbumMatPanel.this, albumPanel))
				return;
			// Double click: detached, the page is focused in the album window; attached, it is
			// shown full screen.
			if (albumPanel.mainFrame.getToolPanel().isDetached())
				albumPanel.showFocusedPage(AlbumMatPanel.this, true);
			else
				albumPanel.showPage(AlbumMatPanel.this, true);
		}
	}

	// ---- drag and drop

	public void onImagesDropped(ArrayList images, Point point) {
		hoverLocation = null;
		// A single image, or any drop onto a page that has a mat, places only the first image at
		// the point; several images on a blank page go onto the default mat for their count.
		if (images.size() == 1 || layout != null)
			dropImageAt((ImageItem) images.get(0), point, null, null);
		else
			placeWithDefault(images);
	}

	public void onDragOver(Point point) {
		String location = locationAt(point);
		// A reference comparison is enough because locationAt returns the bounds map's own keys or
		// null.
		if (location != hoverLocation) {
			hoverLocation = location;
			repaint();
		}
		if (SwingUtilities.isDescendingFrom(this, albumPanel))
			albumPanel.autoscroll(SwingUtilities.convertPoint(this, point, albumPanel));
	}

	public void onDragExit() {
		hoverLocation = null;
		repaint();
	}

	public void dragGestureRecognized(DragGestureEvent e) {
		String location = locationAt(e.getDragOrigin());
		// No new drag while one is running, and only from an opening that holds an image.
		if (dragging || location == null || !imagesByLocation.containsKey(location))
			return;
		dragging = true;
		// The transferable carries the image, this page and the location, which a target page uses
		// to move the image.
		e.startDrag(DragSource.DefaultMoveDrop, null, new Point(0, 0),
				new PhotoTransferable((ImageItem) imagesByLocation.get(location), this, location), this);
	}

	public void dragDropEnd(DragSourceDropEvent e) {
		// Ends the drag, whatever the outcome, and resets the album panel's order state.
		dragging = false;
		albumPanel.setOrderState(false, null, null);
	}

	public void dragEnter(DragSourceDragEvent e) {
	}

	public void dragExit(DragSourceEvent e) {
	}

	public void dragOver(DragSourceDragEvent e) {
	}

	public void dropActionChanged(DragSourceDragEvent e) {
	}

	/**
	 * Takes the images of the light table, and the image of a page dragged here (a
	 * PhotoTransferable: 2, the source page's session, the image id, its location).
	 */
	private static class MatDropHandler extends DragDropHandler {
		private final AlbumMatPanel page;

		MatDropHandler(AlbumMatPanel page) {
			super(page);
			this.page = page;
		}

		public boolean handleTransfer(Point point, Transferable transferable) {
			List data;
			try {
				// The first flavor's data is read as a list; anything unreadable goes to the light
				// table handling of the superclass.
				data = (List) transferable.getTransferData(transferable.getTransferDataFlavors()[0]);
			} catch (Exception e) {
				return super.handleTransfer(point, transferable);
			}
			// Only a list tagged 2 is a page-to-page drag: index 1 is the source session, 2 the
			// image key, 3 the location.
			if (data == null || !new Integer(2).equals(data.get(0)))
				return super.handleTransfer(point, transferable);
			ImageItem image = ImageMain.instance.getCurrentProject().getImageByKey((String) data.get(2));
			page.onDragExit();
			// An image key missing from the current project rejects the drop.
			if (image == null)
				return false;
			page.dropImageAt(image, point, (String) data.get(1), (String) data.get(3));
			return true;
		}
	}
}

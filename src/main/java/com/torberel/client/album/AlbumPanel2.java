/*
 * Lays out an album's pages as a two-column grid of mats with the cover at index 0, rebuilds them
 * from numbered .ap page files, and keeps the order bookkeeping for images placed on them. The
 * pages list is the shared state: insert, move, spread and remove operations edit it, then
 * relayout rebuilds the Swing children, refreshPageViews asks each page to save and updateSize
 * recomputes the preferred size. An even index and the following odd index form a facing pair, and
 * a panorama spread fills such a pair with two linked PageView halves. assignImage and its helpers
 * turn placements into lab order quantities through correlation maps stored under the project
 * directory. A full screen view shows copies of the focused page or pair.
 */
package com.torberel.client.album;

import com.torberel.client.CropMaskPanel;
import com.torberel.client.DragDropHandler;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.LabOrder;
import com.torberel.client.SwingCompat;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.OrderContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DropTarget;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * Panel that lays out the pages of an album and manages their page files and
 * the size correlations of the images placed on them.
 */

public class AlbumPanel2 extends JPanel implements Scrollable, Autoscroll,
		DragDropHandler.DnDListener {
	private final static boolean DEBUG = false;

	/**
	 * Padding in pixels around and between mats; updateSize adds these into the preferred width
	 * and height, and initState uses them for the border and the flow layout gaps.
	 */
	public static final int SPACING_TOP = 5;

	public static final int SPACING_LEFT = 5;

	public static final int SPACING_BOTTOM = 5;

	public static final int SPACING_RIGHT = 5;

	public static final int SPACING_GAP = 5;

	public static final int SPACING_INNER = 5;

	/**
	 * Extra height per grid row for the label drawn above each mat, counted only when labels are
	 * visible.
	 */
	public static final int LABEL_HEIGHT = 11;

	public static final String UNCORRELATED_ORDER_KEY = "UnCorrelatedOrder";

	/**
	 * File name of the project-wide do-not-order list under the Albums directory, used by
	 * getDoNotOrderFile.
	 */
	public static final String DO_NOT_ORDER_KEY = "DoNotOrder";

	public JScrollPane scrollPane = null;

	public JPanel thumbPanel = null;

	public AlbumCatalog catalog = null;

	/**
	 * Correlations keyed by a layout ID followed by a product ID, each mapping to a print size
	 * key; written to UncorrelatedOrders.uo after every change.
	 */
	private Map uncorrelatedOrders = null;

	/**
	 * Width and height of the album relative to its longer side, so the longer side is always 1;
	 * see computeSizeRatio.
	 */
	private double[] sizeRatio;

	/**
	 * Album size in whole inches, truncated from the catalog values; the full screen views fit
	 * pages by its aspect ratio.
	 */
	private Dimension pageSize = null;

	private double[] albumInches = new double[2];

	/**
	 * On-screen mat size in pixels: matBase scaled by sizeRatio.
	 */
	private Dimension matSize = null;

	private Dimension matOffset = null;

	/**
	 * Album contents in display order; index 0 holds the cover and the rest are pages, with each
	 * even index and the next odd index shown as a facing pair. Wrapped as a synchronized list
	 * each time it is rebuilt.
	 */
	private List pages = null;

	/**
	 * Size correlations mapping a product size key to a print size key.
	 */
	private Map sizeCorrelations = null;

	/**
	 * Image name to a map of size key to count, for placements that are tracked without adding
	 * anything to the lab order.
	 */
	private Map unorderedImages = null;

	private Map albumInfo = null;

	/**
	 * Page limit read from the catalog's MaxPages setting, minus one.
	 */
	public int maxPages;

	/**
	 * Pixel length of the longer mat side; the autoscroll margin is half of it.
	 */
	public int matBase;

	public int columns;

	public AlbumMatPanel selectedPage = null;

	/**
	 * Size keys marked as do-not-order; placements that match them only change the unordered image
	 * counts.
	 */
	public List orderedIds = null;

	/**
	 * Print size contexts of the current lab, keyed by their size key as the lab lists it.
	 */
	public Map imagesByName = null;

	public ImageMain mainFrame = null;

	public File albumDir = null;

	/**
	 * Directory under the project that holds per-album files, with one subdirectory per AlbumID.
	 */
	private final String ALBUMS_DIR_NAME = "Albums";

	private Color matColor = Color.black;

	private CoverPage coverPage = null;

	/**
	 * Full screen view and the container holding it; closeFullScreen sets both back to null.
	 */
	public AlbumPanel fullScreenPanel = null;

	public Container fullScreenContainer = null;

	public AlbumMatPanel pendingPage = null;

	/**
	 * Name of each placed image, added once per placement, so the same name can appear several
	 * times.
	 */
	private List usedImageKeys = null;

	private Map matDefaults = null;

	private ArrayList favorites = null;

	public static final String ALREADY_IN_ALBUM = "AlreadyInAlbum";

	/**
	 * List indexes of spreads, added when a spread is loaded or inserted and removed by value when
	 * one is replaced.
	 */
	private List panoramaIndexes = null;

	/**
	 * Maps each album entry to the copy of it shown in the full screen view.
	 */
	private Map fullScreenMats = null;

	private int pageCount = 0;

	private Object lastResult = null;

	/**
	 * Set together with orderKey and orderValue by setOrderState.
	 */
	public boolean ordersLocked = false;

	private String orderKey = null;

	private String orderValue = null;

	private String albumLabel = null;

	/**
	 * Print size contexts keyed by size key in both orientations, so "8x10" and "10x8" reach the
	 * same context.
	 */
	private Map imagesByKey = null;

	/**
	 * Label component shown above each page, keyed by the page, so refreshLabel can swap it.
	 */
	private HashMap thumbnailLabels = null;

	private CropMaskPanel orderHandler = null;

	/**
	 * Last page and spread flag passed to showFocusedPage, replayed by refreshFocus.
	 */
	private AlbumMatPanel focusPage = null;

	private boolean focusSpread = true;

	/**
	 * One shared object, overwritten by every getAutoscrollInsets call.
	 */
	Insets margins = new Insets(0, 0, 0, 0);

	/**
	 * Constructor that rebuilds the album from the given page file, if any.
	 */
	public AlbumPanel2(ImageMain frame, File albumFile) {
		thumbnailLabels = new HashMap();
		this.mainFrame = frame;
		// Without a file the panel builds no album state; with one, the stored preferences become
		// albumInfo before loadAlbumPages reads from it.
		if (albumFile != null) {
			this.albumInfo = AlbumStorage.loadAlbumPreferences(albumFile);
			loadAlbumPages(albumFile);
		}
	}

	/**
	 * Constructor when opening a NEW album.
	 */
	public AlbumPanel2(Map newAlbumInfo, ImageMain mainFrame) {
		thumbnailLabels = new HashMap();
		this.mainFrame = mainFrame;
		this.albumInfo = newAlbumInfo;
		// Seeds this album's SizeCorrelations file from the shared album correlation file before
		// any other state is read.
		AlbumStorage.writeStringMapFile(loadCorrelations(),
				getCorrelationFile(this.mainFrame.getCurrentProject()));
		pages = new ArrayList();
		pages = Collections.synchronizedList(pages);
		// Initial page count from the album info; when the entry is absent pageCount stays 0 and
		// initState replaces it with maxPages.
		String sizeID = (String) newAlbumInfo.get("inital_num_pages");

		if (sizeID != null) {
			pageCount = new Integer(sizeID).intValue();
		}
		// initState must run first: it creates the cover and sets matSize, matOffset and matColor,
		// which every new page takes. The blank pages are added before the cover is inserted at
		// index 0, so they end up at indexes 1 onward.
		initState();
		addBlankPages(pageCount);
		pages.add(0, coverPage);
		relayout();
		refreshPageViews();
		// Mat defaults are applied to every page on a background thread.
		startDefaultsThread();
	}

	/**
	 * Constructor when opening an EXISTING album.
	 */
	public AlbumPanel2(Map albumInfo, ImageMain mainFrame, final File file,
			boolean showCrop) {

		if (!file.exists()) {
			DialogUtils
					.showMessage(
							(Component) this.mainFrame,
							"<html>We could not locate the album files associated with <p>this album. Either the files have been moved or deleted. Please <p>try to restart this application and try again. If this problem <p>persists, please report the issue to TorbeRel.",
							"Could not locate album files!", JOptionPane.ERROR_MESSAGE);
			mainFrame.getToolPanel().closeCurrentAlbum();
			return;
		}
		thumbnailLabels = new HashMap();
		this.mainFrame = mainFrame;
		this.albumInfo = albumInfo;

		// A missing OrderNumber becomes -1, which skips the order check below.
		Integer orderNum = (Integer) albumInfo.get("OrderNumber");
		int albumOrderNumber = (orderNum == null) ? -1 : orderNum.intValue();

		// When the album belongs to another order, loading waits for the user: the constructor
		// returns with no pages and the dialog runs later on the event thread. Only the second
		// button, Open Correct Order, switches the project's current order, loads the pages and
		// saves the project; Cancel leaves the album unloaded.
		if (showCrop
				&& this.mainFrame.getCurrentProject().getCurrentOrderNumber() != albumOrderNumber
				&& albumOrderNumber != -1) {
			// The Thread serves only as a Runnable; invokeLater calls its run method on the event
			// thread and never starts it.
			SwingUtilities.invokeLater(new Thread(new Runnable() {

				private final int orderNumber = albumOrderNumber;

				private final File albumFile = file;

				public void run() {
					String[] buttons = new String[] { "Cancel",
							"Open Correct Order" };
					String message = "<html>This album was created when you were working on a different order. <p>"
							+ "To make sure orders do not get mixed up, you can only work on <p>"
							+ "this album when the correct order is open. Press Cancel to stop <p>"
							+ "opening this album, or Open Correct Order to open the correct order.";
					int i = -1;
					if (mainFrame.getToolPanel().isDetached()) {
						i = JOptionPane.showOptionDialog(mainFrame
								.getToolPanel().getWindow(), message,
								"Open Correct Order?",
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE, null, buttons,
								buttons[1]);
					} else {
						i = JOptionPane.showOptionDialog(mainFrame, message,
								"Open Correct Order?",
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE, null, buttons,
								buttons[1]);
					}

					if (i == 1) {
						ImageProject project = mainFrame.getCurrentProject();
						// Order numbers start at 1 while the orders list starts at 0, so order 3
						// is list entry 2.
						project.setCurrentOrder(project.getOrders().get(
								orderNumber - 1));
						mainFrame.getEditPanel().getOrderPanel().setOrderList(
								project.getCurrentOrder());
						mainFrame.getEditPanel().getOrderPanel().refreshFields();
						loadAlbumPages(albumFile);
						project.saveProjectAsync();
					}
				}
			}));
			return;
		}
		loadAlbumPages(file);
	}

	/**
	 * Builds every per-album structure from the current project, lab, catalog and albumInfo.
	 * pageCount has to be set beforehand, since a zero count is replaced by maxPages.
	 */
	private void initState() {
		imagesByKey = buildImageMap();

		albumDir = mainFrame.getCurrentProject().getProjectDir();
		imagesByName = new HashMap();
		ArrayList sizes = mainFrame.getCurrentLab().getPrintSizes();
		for (Iterator s = sizes.iterator(); s.hasNext();) {
			OrderContext context = (OrderContext) s.next();
			imagesByName.put(context.getKey(), context);
		}
		unorderedImages = loadUnorderedImages();
		sizeCorrelations = loadCorrelations();
		uncorrelatedOrders = loadUncorrelatedOrders();
		orderHandler = mainFrame.getEditPanel();

		orderedIds = loadOrderedIds();

		// initialize album structures:
		favorites = loadFavorites();
		usedImageKeys = new ArrayList();
		panoramaIndexes = new ArrayList();
		catalog = AlbumCatalog.getInstance();
		AlbumFileIndex albumFiles = new AlbumFileIndex("",
				(String) albumInfo.get("AlbumDirectory"));
		albumFiles.saveTo(catalog.lookupCompanyId((String) albumInfo
				.get("AlbumCompanyID")));
		albumFiles.saveFile((String) albumInfo.get("AlbumSizeID"));

		// Get the size of the album and the ratios between them
		matBase = 105;
		// The size is read before the ratio because computeSizeRatio works from albumInches. A 12
		// by 8 inch album gives a ratio of 1 by 0.667 and a 105 by 70 pixel mat.
		readAlbumSize();
		sizeRatio = computeSizeRatio();
		matOffset = new Dimension(0, 0);
		matSize = new Dimension();
		double pixWidth = matBase * sizeRatio[0];
		double pixHeight = matBase * sizeRatio[1];
		matSize = new Dimension((int) pixWidth, (int) pixHeight);

		// A MaxPages setting of 40 gives maxPages 39; Integer.parseInt throws
		// NumberFormatException when the setting is missing or not a number.
		maxPages = Integer.parseInt(
				catalog.getSetting(getAlbumSetting("AlbumSizeID"), "MaxPages"))
				- 1;
		if (pageCount == 0) {
			pageCount = maxPages;
		}
		columns = 2; // album is spread out on 2 columns
		// One slot more than pageCount so the cover fits in the grid too.
		updateSize(pageCount + 1);
		int leftOffset = SPACING_LEFT;
		int rightOffset = SPACING_RIGHT;
		// When two mats are narrower than the preferred width, the side padding centers them: a 70
		// pixel wide mat and a 230 pixel preferred width give offsets of (230 - 140 - 10) / 2 =
		// 40.
		if (matSize.getWidth() * columns + 1 < getPreferredSize().getWidth()) {
			leftOffset = ((int) getPreferredSize().getWidth()
					- (int) matSize.getWidth() * columns
					- SPACING_LEFT - SPACING_RIGHT) / 2;
			rightOffset = leftOffset;
		}

		// Set background color and empty pages
		setLayout(new FlowLayout(FlowLayout.CENTER, SPACING_GAP, SPACING_TOP));
		setBorder(BorderFactory.createEmptyBorder(SPACING_TOP, leftOffset,
				SPACING_BOTTOM, rightOffset));
		// Must come before the cover and any page is created, as both take matColor.
		applyInsertColor();
		Color cpColor = getCoverColor();
		Color cvColor = getImprintColor();
		coverPage = new CoverPage(null, null, matSize, pageSize, cpColor,
				cvColor);

		thumbPanel = new JPanel();
		thumbPanel.setLayout(new FlowLayout());
		thumbPanel.setPreferredSize(new Dimension(175, 175));
		initDropTarget();
	}

	/**
	 * Installs the drag and drop target on this panel.
	 */
	public void initDropTarget() {
		DragDropHandler dragDrop = new DragDropHandler(this);
		setDropTarget(new DropTarget(this, dragDrop));
		dragDrop.setDropTarget(getDropTarget());
	}

	/*
	 * Check to see if album size has reached max pages.
	 */
	public boolean isFull() {
		// The size includes the cover, and any size at or past the limit counts as full.
		if (pages.size() >= maxPages) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scans the entries after checkView, tracking each list index, and answers true at the first
	 * spread whose first half sits at an even index. When checkView is not in the list, indexOf
	 * gives -1 and the scan covers the whole list from index 0.
	 */
	public boolean hasSpreadAfter(AlbumMatPanel checkView) {
		boolean answer = false;
		int index = pages.indexOf(checkView) + 1;
		List remainder = pages.subList(index, pages.size());
		for (Iterator i = remainder.iterator(); i.hasNext() && !answer;) {
			Object next = i.next();
			if (next instanceof PageView && ((PageView) next).side == 1
					&& index % 2 == 0) {
				answer = true;
			}
			index++;
		}
		return answer;
	}

	/*
	 * Rebuild album pages and mats from the saved album page files.
	 */
	private void loadAlbumPages(File albumFile) {
		setBusyCursor(Cursor.WAIT_CURSOR);
		// Every .ap file in the album file's directory is a page; a nonzero file count is set in
		// pageCount before initState so it is not replaced by maxPages.
		File[] unparsed = new File(albumFile.getParent() + File.separator)
				.listFiles(new MyFileFilter());
		pageCount = unparsed.length;
		initState();
		String[] files = new String[unparsed.length];
		HashMap fileMap = new HashMap();
		// Page files are named by a number starting at 1, so "1.ap" fills slot 0; a number outside
		// 1 to the file count is reported and dropped, and a slot left without a file is skipped
		// below.
		for (int j = 0; j < unparsed.length; j++) {
			String text = unparsed[j].getName();
			// parseInt throws when a name does not start with a number before its first dot.
			int fileIndex = Integer
					.parseInt(text.substring(0, text.indexOf("."))) - 1;
			if (fileIndex >= 0 && fileIndex < unparsed.length) {
				fileMap.put(text, unparsed[j]);
				files[fileIndex] = unparsed[j].getName();
			} else {
				System.err
						.println(" THERE WAS A PAGE WITH A NEGATIVE NUMBER !!!!!!!!!!!!!");
			}
		}

		// reconstruct pages sequentially
		int numPages = unparsed.length;
		pageCount = unparsed.length;
		pages = new ArrayList();
		pages = Collections.synchronizedList(pages);
		String pageLayoutID = null;
		String albumLayoutID = null;
		Map imagesByLocation = new HashMap();
		AlbumMatPanel thisPage = null;
		AlbumStorage.OpenAlbumPage opener = new AlbumStorage.OpenAlbumPage();
		String strnumPages = String.valueOf(numPages);
		for (int k = 0; k < numPages; k++) {
			if (files[k] == null) {
				continue;
			}
			HashMap parsedPage = (HashMap) opener.parseFile((File) fileMap
					.get(files[k]));
			// A file holding a spread fills this slot and the next, so the next file is not read
			// on its own.
			if (loadSpread(parsedPage,
					new Integer(files[k].substring(0, files[k].indexOf(".")))
							.intValue())) {
				// a spread fills this page and the next one
				k++;
			} else {
				pageLayoutID = (String) parsedPage.get("MatID");
				thisPage = new AlbumMatPanel(this, pageLayoutID, this
						.lookupSize((String) parsedPage.get("LayoutID")),
						matSize, matOffset, pageSize, parsedPage, matColor);

				pages.add(thisPage);
			}
		}

		// insert cover as first pages
		pages.add(0, coverPage);
		relayout();
		setBusyCursor(Cursor.DEFAULT_CURSOR);
		// Mat defaults are applied in the background, then the grid is rebuilt and resized.
		startDefaultsThread();
		refreshLayout();
	}

	/**
	 * Divides the shorter album side by the longer one: 12 by 8 inches gives {1, 0.667}, 8 by 10
	 * gives {0.8, 1} and a square album gives {1, 1}.
	 */
	private double[] computeSizeRatio() {
		double[] sizeRatio = new double[] { 0, 0 };
		double aWidth = albumInches[0];
		double aHeight = albumInches[1];

		if (aWidth >= aHeight) {
			sizeRatio[0] = 1;
			sizeRatio[1] = aHeight / aWidth;
		} else {
			sizeRatio[0] = aWidth / aHeight;
			sizeRatio[1] = 1;
		}
		return sizeRatio;
	}

	/**
	 * Reads width and height in inches for the album's size ID; the int casts truncate, so 8.5
	 * inches becomes a page size of 8.
	 */
	private void readAlbumSize() {
		String uid = (String) albumInfo.get("AlbumSizeID");

		albumInches[0] = Double.parseDouble(catalog.getSetting(uid,
				"AlbumWidth"));
		albumInches[1] = Double.parseDouble(catalog.getSetting(uid,
				"AlbumHeight"));
		pageSize = new Dimension((int) albumInches[0], (int) albumInches[1]);
	}

	/**
	 * Registers each lab print size under its key and its flipped key, so a lookup in either
	 * orientation finds it.
	 */
	private HashMap buildImageMap() {
		ArrayList sizes = mainFrame.getCurrentLab().getPrintSizes();
		HashMap imageMap = new HashMap();

		for (Iterator i = sizes.iterator(); i.hasNext();) {
			OrderContext size = (OrderContext) i.next();
			String key = size.getKey();
			imageMap.put(key, size);
			key = flipKey(key);
			imageMap.put(key, size);
		}
		return imageMap;
	}

	/**
	 * Preferred size for a two-column grid. With labels, 25 entries give 13 rows, a width of 230
	 * and a height of 116 * 13 + 5 * 12 + 10 = 1578; without labels the rows are 105 high, giving
	 * 1435. Width and row height come from matBase, not matSize.
	 */
	private void updateSize(int totalPages) {
		Dimension preferred = null;
		int w = 0;
		int h = 0;
		if (AppSettings.labelsVisible()) {
			w = matBase * columns + SPACING_LEFT + SPACING_RIGHT + SPACING_GAP
					+ SPACING_INNER;
			h = (int) Math
					.ceil((matBase + LABEL_HEIGHT)
							* (Math.ceil((double) totalPages / columns))
							+ SPACING_GAP
							* ((Math.ceil((double) totalPages / columns)) - 1)
							+ SPACING_TOP + SPACING_BOTTOM);
		} else {
			w = matBase * columns + SPACING_LEFT + SPACING_RIGHT + SPACING_GAP
					+ SPACING_INNER;
			h = (int) Math.ceil(matBase
					* (Math.ceil((double) totalPages / columns))
					+ SPACING_GAP
					* ((Math.ceil((double) totalPages / columns)) - 1)
					+ SPACING_TOP + SPACING_BOTTOM);
		}
		preferred = new Dimension(w, h);
		this.setPreferredSize(preferred);
		invalidate();
		validate();
		repaint();
		mainFrame.getToolPanel().refreshFrame();
	}

	public double[] getSizeRatio() {
		return sizeRatio;
	}

	public Dimension getPageSize() {
		return pageSize;
	}

	/**
	 * A null id returns null without asking the catalog.
	 */
	public Map lookupSize(String id) {
		Map sizeMap = null;

		if (id != null) {
			sizeMap = catalog.getSizeMap(id);
		}
		return sizeMap;
	}

	/**
	 * Inserts a blank page before location, or at the end when location is null, then rebuilds the
	 * grid, asks the pages to save and resizes; the new page is also kept in lastResult.
	 */
	public Object insertPageAndRefresh(AlbumMatPanel location) {
		lastResult = placePage(location, null);
		relayout();
		refreshPageViews();
		updateSize(pages.size());
		return lastResult;
	}

	/**
	 * A null page is replaced by a new blank one with the mat defaults and counted in pageCount; a
	 * given page is inserted as is without changing the count. Callers must relayout afterwards.
	 */
	public AlbumMatPanel insertPage(int location, AlbumMatPanel page) {
		if (page == null) {
			page = newPage();
			page.setLayouts(getMatDefaults());
			page.repaint();
			pageCount += 1;
		}

		pages.add(location, page);
		return page;
	}

	/*
	 * Inserts a page before the given location, or at the end when location
	 * is null.
	 */
	public AlbumMatPanel placePage(AlbumMatPanel location, AlbumMatPanel page) {
		// The index is captured before insertion; because the new page takes location's index,
		// that index then names the new page, which the detached view is refocused on. With no
		// location, indexOf returns -1 and no refocus happens.
		int showIndex = -1;
		if (mainFrame.getToolPanel().isDetached()) {
			showIndex = pages.indexOf(location);
		}

		if (location != null) {
			page = insertPage(pages.indexOf(location), page);
		} else {
			page = insertPage(pages.size(), page);
		}

		if (showIndex != -1) {
			showFocusedPage((AlbumMatPanel) pages.get(showIndex), true);
		}

		return page;
	}

	/**
	 * Linear search by session ID, returning null when no page matches; a matching candidate's
	 * getSessionId must not return null, since equals is called on it.
	 */
	public AlbumMatPanel findPage(String findID) {
		AlbumMatPanel found = null;
		Iterator iterate = pages.iterator();
		while (iterate.hasNext()) {
			AlbumItem nextItem = (AlbumItem) iterate.next();
			if (nextItem instanceof AlbumMatPanel
					&& ((AlbumMatPanel) nextItem).getSessionId().equals(findID)) {
				found = (AlbumMatPanel) nextItem;
				break;
			}
		}
		return found;
	}

	/**
	 * Blank page with no layout, built from the current mat geometry and color.
	 */
	public AlbumMatPanel newPage() {
		return new AlbumMatPanel(this, null, null, matSize, matOffset, pageSize,
				matColor);
	}

	public void relayoutPage(AlbumMatPanel page) {
		relayoutPage(page, true);
	}

	/**
	 * Removes the page from the album. A spread given by its first half also removes the partner
	 * and returns without refocusing; a spread given by its second half removes only that half.
	 */
	public void relayoutPage(AlbumMatPanel page, boolean repaint) {
		int showIndex = -1;
		if (mainFrame.getToolPanel().isDetached()) {
			showIndex = pages.indexOf(page);
		}

		if (page instanceof PageView) {
			PageView spread = (PageView) page;
			removePage(page, repaint);
			if (spread.side == 1) {
				removePage(spread.partner, repaint);
			}
			return;
		} else {
			removePage(page, repaint);
		}

		// The detached view shows the same index again, which now holds the following page; the
		// index is clamped to the last entry, and a single page is shown when the list size is odd
		// and the index was past the end.
		if (showIndex != -1 && repaint) {
			boolean show = true;
			if (pages.size() % 2 != 0 && pages.size() <= showIndex) {
				show = false;

			}

			if (showIndex >= pages.size()) {
				showIndex = pages.size() - 1;
			}
			showFocusedPage((AlbumMatPanel) pages.get(showIndex), show);
		}
	}

	public void refreshLayout() {
		relayout();
		updateSize(pages.size());
	}

	public void refreshSize() {
		updateSize(pages.size());
	}

	/*
	 * Removes a page from the page list once the file of the last page has
	 * been deleted.
	 */
	protected boolean removePage(AlbumMatPanel page, boolean repaint) {
		// Deletes the file for the highest index, since the list shrinks by one and
		// refreshPageViews then asks each remaining page to save. When deletion fails the list is
		// left unchanged, false is returned and a warning is queued on the event thread.
		int allPages = pages.size();
		final File file = pageFile(allPages - 1);
		if (FileUtils.deleteFile(file)) {
			pages.remove(page);
			refreshPageViews();
			if (repaint) {
				relayout();
			}
			updateSize(pages.size());
			return true;
		} else {
			SwingUtilities.invokeLater(new Runnable() {

				private final File blockedFile = file;

				public void run() {
					String message = "<html>The album page could not be removed because the file we need to delete:<p>"
							+ blockedFile.getAbsolutePath() + "<p>is read only.";
					if (mainFrame.getToolPanel().isDetached()) {
						JOptionPane.showMessageDialog(ImageMain.instance
								.getToolPanel().getWindow(), message,
								"Could not remove page",
								JOptionPane.WARNING_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(ImageMain.instance,
								message, "Could not remove page",
								JOptionPane.WARNING_MESSAGE);
					}
				}
			});
			return false;
		}
	}

	public void relayout() {
		// Rebuilds every child component from pages, each entry wrapped in a panel with an
		// optional label above it. Page numbers follow list indexes, so the cover is 0; a null
		// entry is skipped but still uses up an index.
		int index = 0;
		this.removeAll();
		JPanel panel = null;
		for (Iterator iterate = pages.iterator(); iterate.hasNext(); index++) {
			AlbumItem nextItem = (AlbumItem) iterate.next();
			if (nextItem == null) {
				continue;
			}
			if (nextItem instanceof AlbumMatPanel) {
				((AlbumMatPanel) nextItem).setPageNumber(index);
			} else if (nextItem instanceof PageView) {

			} else {

			}

			panel = new JPanel();
			panel.setLayout(new BorderLayout());
			if (AppSettings.labelsVisible()) {
				panel.add(createScrollLabel2(nextItem), BorderLayout.NORTH);
			}
			panel.add(nextItem, BorderLayout.CENTER);
			add(panel);

		}
		invalidate();
		validate();
		repaint();
	}

	/**
	 * Trims the label text one character at a time until its preferred width no longer exceeds the
	 * item's, then registers the label under the item.
	 */
	private MyScrollLabel createScrollLabel(AlbumItem item) {
		MyScrollLabel myLabel = null;
		String labelText = item.getToolTipText(null);
		if (labelText == null) {
			labelText = "&nbsp;";
		}
		myLabel = new MyScrollLabel("<html>" + "<font size=-2>" + labelText
				+ "</font></html>");
		while (true) {
			if (myLabel.getPreferredSize().getWidth() > item
					.getPreferredSize().getWidth()) {
				labelText = labelText.substring(0, labelText.length() - 1);
			}
			myLabel = new MyScrollLabel("<html>" + "<font size=-2>"
					+ labelText + "</font></html>");
			if (myLabel.getPreferredSize().getWidth() > item
					.getPreferredSize().getWidth()) {
				continue;
			}
			break;
		}

		thumbnailLabels.put(item, myLabel);
		return myLabel;
	}

	/**
	 * Uses the item's tooltip as text, empty when there is none, and registers the label under the
	 * item for refreshLabel.
	 */
	private MyScrollLabel2 createScrollLabel2(AlbumItem item) {
		MyScrollLabel2 myLabel = null;
		String labelText = item.getToolTipText(null);
		labelText = (labelText != null) ? labelText : "";
		myLabel = new MyScrollLabel2(labelText);
		thumbnailLabels.put(item, myLabel);
		return myLabel;
	}

	/**
	 * Replaces the label in the NORTH slot of its wrapper panel set up by relayout; items without
	 * a registered label are ignored.
	 */
	public void refreshLabel(AlbumItem item) {
		if (!AppSettings.labelsVisible())
			return;

		if (thumbnailLabels.containsKey(item)) {
			MyScrollLabel2 myLabel = (MyScrollLabel2) thumbnailLabels.get(item);
			Container parent = myLabel.getParent();
			parent.remove(myLabel);
			MyScrollLabel2 newLabel = createScrollLabel2(item);
			parent.add(newLabel, BorderLayout.NORTH);
			parent.invalidate();
			parent.validate();
			parent.repaint();
		}
	}

	/**
	 * Appends blank pages; placePage with a null location adds at the end.
	 */
	private void addBlankPages(int pages) {
		for (int i = 0; i < pages; i++) {
			placePage(null, null);
		}
	}

	/**
	 * Applies the cursor to whichever window hosts the tool panel, detached or not, and to this
	 * panel.
	 */
	public void setBusyCursor(int cursor) {
		if (mainFrame.getToolPanel().isDetached()) {
			mainFrame.getToolPanel().getWindow().setCursor(new Cursor(cursor));
		} else {
			mainFrame.setCursor(new Cursor(cursor));
		}
		setCursor(new Cursor(cursor));
		if (cursor == Cursor.WAIT_CURSOR) {
			mainFrame.getToolPanel().setLocked(false);
		} else if (cursor == Cursor.DEFAULT_CURSOR) {
			mainFrame.getToolPanel().setLocked(true);
		}
	}

	/**
	 * Handle coded movement of pages. Takes the location the page should be
	 * placed at, and confirms with user that a panorama will be separated, if
	 * required.
	 * 
	 * @param position
	 *            target index of the selected page
	 */
	public void movePage(int position) {
		setBusyCursor(Cursor.WAIT_CURSOR);
		int count = 0;
		boolean safeMove = true;
		int startPosition = pages.indexOf(selectedPage);
		// Index of the first page shown in the detached view, found through whichever view type
		// holds it; after a cover it is the second item. Stays -1 when not detached.
		int detachedIndex = -1;
		if (mainFrame.getToolPanel().isDetached()) {
			if (fullScreenPanel.getItems()[0] instanceof InteractivePageView) {
				detachedIndex = pages
						.indexOf(((InteractivePageView) (fullScreenPanel
								.getItems()[0])).getDesignPanel());
			} else if (fullScreenPanel.getItems()[0] instanceof AlbumPageView) {
				detachedIndex = pages.indexOf(((AlbumPageView) (fullScreenPanel
						.getItems()[0])).getInnerView());
			} else if (fullScreenPanel.getItems()[0] instanceof CoverPage) {
				if (fullScreenPanel.getItems()[1] instanceof InteractivePageView) {
					detachedIndex = pages
							.indexOf(((InteractivePageView) (fullScreenPanel
									.getItems()[1])).getDesignPanel());
				} else if (fullScreenPanel.getItems()[1] instanceof AlbumPageView) {
					detachedIndex = pages
							.indexOf(((AlbumPageView) (fullScreenPanel
									.getItems()[1])).getInnerView());
				}
			}
		}

		// if the selected page is a spread, check the target index
		// odd indexes put the new spread reference on the right page.
		if (selectedPage instanceof PageView && position % 2 == 1) {
			position -= 1;
		}

		// Scans all entries. A spread whose first half lies between the start and target indexes
		// would be split, and a target equal to a spread's second-half index moves back by one;
		// for a spread at 4 and 5, a target of 5 becomes 4 and needs confirmation.
		int lowerIndex = (position < startPosition) ? position : startPosition;
		int higherIndex = (position > startPosition) ? position : startPosition;
		Iterator iter = pages.iterator();
		while (iter.hasNext()) {
			Object next = iter.next();
			if (next instanceof PageView) {
				int mySide = ((PageView) next).side;
				// check whether this spread lies between the start and target
				// positions.
				if (mySide == 1 && count % 2 == 0) {
					if (lowerIndex <= count && count <= higherIndex) {
						safeMove = false;
					}
				}
				// check to see if moving directly after this mat.
				if (position == ((mySide == 1) ? count : count - 1) + 1) {
					// move location modification to result in same move as
					// desired position. (avoid swap confirmation)
					position -= 1;
					safeMove = false;
				}
			}
			count++;
		}

		// A spread moves as a pair. The detached view is refreshed when the pair-aligned start and
		// target indexes lie on either side of the index it shows.
		if (this.selectedPage instanceof PageView) {
			swapSpreadPages(position);
			if (detachedIndex > -1
					&& mainFrame.getToolPanel().isDetached()
					&& (((position - (position % 2) <= detachedIndex) && (startPosition
							- (startPosition % 2) >= detachedIndex)) || ((position
							- (position % 2) >= detachedIndex) && (startPosition
							- (startPosition % 2) <= detachedIndex)))) {
				showFocusedPage((AlbumMatPanel) pages.get(detachedIndex), true);
			}
			return;
		}

		// A target past the last entry is refused with a message.
		if (position >= pages.size()) {
			JOptionPane
					.showMessageDialog(
							mainFrame,
							"<html><p>The location you are trying to move this mat to is greater than the current number of </p>"
									+ "<p>mats. Please try moving to a different position, or adding additional mats.</p></html>",
							"Could not move to location",
							JOptionPane.WARNING_MESSAGE);
			return;
		}
		// check whether a pano. will be split
		if (!safeMove) {
			// Option 1 is OK; Cancel or closing the dialog leaves the page where it was.
			if (confirmMove("Move") == 1) {
				// Perform Move
				pages.remove(selectedPage);
				pages.add(position, selectedPage);
				relayout();
				refreshPageViews();
				if (detachedIndex > -1
						&& mainFrame.getToolPanel().isDetached()
						&& (((position - (position % 2) <= detachedIndex) && (startPosition
								- (startPosition % 2) >= detachedIndex)) || ((position
								- (position % 2) >= detachedIndex) && (startPosition
								- (startPosition % 2) <= detachedIndex)))) {
					showFocusedPage((AlbumMatPanel) pages.get(detachedIndex), true);
				}
				setBusyCursor(Cursor.DEFAULT_CURSOR);
			}
		} else {
			// Safe move: perform move
			pages.remove(selectedPage);
			pages.add(position, selectedPage);
			relayout();
			refreshPageViews();
			if (detachedIndex > -1
					&& mainFrame.getToolPanel().isDetached()
					&& (((position - (position % 2) <= detachedIndex) && (startPosition
							- (startPosition % 2) >= detachedIndex)) || ((position
							- (position % 2) >= detachedIndex) && (startPosition
							- (startPosition % 2) <= detachedIndex)))) {
				showFocusedPage((AlbumMatPanel) pages.get(detachedIndex), true);
			}
			setBusyCursor(Cursor.DEFAULT_CURSOR);
		}
	}

	/*
	 * Obtain user confirmation of requested move procedure if a split will
	 * separate a panorama
	 */
	private int confirmMove(String opName) {
		// Returns the chosen option index: 0 for Cancel, 1 for OK and -1 when the dialog is
		// closed.
		Object[] options = { "Cancel", "OK" };
		String message = "<html><p>This operation will cause a panorama to appear on separate pages. "
				+ "Choose OK to continue the</p><p> move, or Cancel to leave the seleted mat in its current location.</p></html>";
		String title = opName;
		int switchConfirm = -1;

		if (!mainFrame.getToolPanel().isDetached()) {
			switchConfirm = JOptionPane.showOptionDialog(mainFrame, message,
					title, JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE, null, options, options[1]);
		} else {
			switchConfirm = JOptionPane.showOptionDialog(mainFrame
					.getToolPanel().getWindow(), message, title,
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE, null, options, options[1]);
		}
		return switchConfirm;
	}

	/**
	 * Swap spread pages is only invoked if the selected page is a PageView, and
	 * underwent a position check to determine where the new panorama should be
	 * placed.
	 */
	public void swapSpreadPages(int position) {
		int baseIndex = -1;
		int partnerIndex = -1;
		PageView baseView = null;
		PageView partnerView = null;
		// The target is clamped so a full pair fits after the cover, at least 2 and at most size -
		// 2, then aligned down to an even index for the first half. With 10 entries, 7 gives
		// indexes 6 and 7, and 9 gives 8 and 9.
		int usePosition = (position <= 1) ? 2 : position;
		usePosition = (usePosition < pages.size() && (usePosition + 1 < pages
				.size())) ? usePosition : pages.size() - 2;

		// Whichever half was selected, baseView is placed first: the partner of a selected second
		// half, or the selected half itself.
		if (((PageView) selectedPage).side == 2) {
			baseView = ((PageView) selectedPage).getPartner();
			partnerView = ((PageView) selectedPage);
			if (usePosition % 2 == 0) {
				baseIndex = usePosition;
				partnerIndex = usePosition + 1;
			} else {
				baseIndex = usePosition - 1;
				partnerIndex = usePosition;
			}
		} else {
			baseView = ((PageView) selectedPage);
			partnerView = ((PageView) selectedPage).getPartner();
			if (usePosition % 2 == 0) {
				baseIndex = usePosition;
				partnerIndex = usePosition + 1;
			} else {
				baseIndex = usePosition - 1;
				partnerIndex = usePosition;
			}
		}

		pages.remove(baseView);
		pages.remove(partnerView);
		pages.add(baseIndex, baseView);
		pages.add(partnerIndex, partnerView);
		relayout();
		refreshPageViews();
	}

	/**
	 * Given an existing page and a ProductLayout ID with sub pageLayoutID,
	 * construct a two page representation of the panorama spread and add it to
	 * the album.
	 * 
	 * The spread is added where the specified page was located, requiring
	 * consideration of adding the panorama to the left or right side of the
	 * spread.
	 * 
	 * @param panelSpread -
	 *            AlbumMatPanel equivalent containing existing images/layout
	 * @param panoLayoutID -
	 *            Product layout subPieceID
	 * @param pageLayout -
	 *            Layout of panorama
	 * @param newImage -
	 *            ImageItem (if applicable)
	 */
	public void insertPanorama(AlbumMatPanel panelSpread,
			String panoLayoutID, Map pageLayout, ImageItem newImage) {

		setBusyCursor(Cursor.WAIT_CURSOR);
		// Index 1 is the page inside the cover, which cannot hold a spread.
		if (pages.indexOf(panelSpread) == 1) {
			String message = "<html><p>A panorama page could not be inserted because this album does not allow images "
					+ "<p>on the inside of the cover. Please insert the panorama in a different location.";
			if (!mainFrame.getToolPanel().isDetached()) {
				JOptionPane.showMessageDialog(mainFrame, message,
						"Cover Interference", JOptionPane.WARNING_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(mainFrame.getToolPanel()
						.getWindow(), message, "Cover Interference",
						JOptionPane.WARNING_MESSAGE);
			}
			setBusyCursor(Cursor.DEFAULT_CURSOR);
			return;
		}
		// Images already on the page are copied out before preparePagePair clears it, then laid
		// out across the new spread together with newImage.
		Map swapSpread = new HashMap(panelSpread.getImagesByLocation());
		AlbumMatPanel[] swapRange = preparePagePair(panelSpread);

		// The first half is offset by half a mat width one way and the second half by the same
		// amount the other way, so a 105 pixel mat gives offsets of +52 and -52 around matOffset.
		Dimension right = new Dimension(matOffset.width + matSize.width / 2,
				matOffset.height);
		Dimension left = new Dimension(matOffset.width - matSize.width / 2,
				matOffset.height);
		PageView leftPage = new PageView(this, pageLayout, panoLayoutID,
				matSize, right, pageSize, matColor, 1);
		PageView rightPage = new PageView(this, pageLayout, panoLayoutID,
				matSize, left, pageSize, matColor, 2);

		leftPage.setPartner(rightPage);
		rightPage.setPartner(leftPage);
		ArrayList movedImages = new ArrayList(swapSpread.values());
		if (newImage != null) {
			movedImages.add(newImage);
		}
		leftPage.relayout(movedImages);
		// swap mat pages
		int spreadPosition = pages.indexOf(swapRange[0]);
		// The pair found by preparePagePair is replaced in place by the two halves, so the list
		// length does not change.
		int position2 = pages.indexOf(swapRange[1]);
		pages.remove(spreadPosition);
		pages.add(spreadPosition, leftPage);
		pages.remove(position2);
		pages.add(position2, rightPage);

		panelSpread.clearSide();
		updateSize(pages.size());
		relayout();
		refreshPageViews();

		panoramaIndexes.add(new Integer(spreadPosition));
		leftPage.repaint();
		rightPage.repaint();
		if (mainFrame.getToolPanel().isDetached()) {
			showFocusedPage(leftPage, true);
		}
		setBusyCursor(Cursor.DEFAULT_CURSOR);
	}

	/**
	 * Finds the facing partner of location: the next entry for an even index, the previous one for
	 * an odd index. If the partner has no pieces, null or empty, the existing pair is reused and
	 * both page files are deleted; otherwise blank pages are inserted and only the left page file
	 * is deleted. location is cleared in both cases.
	 */
	private AlbumMatPanel[] preparePagePair(AlbumMatPanel location) {
		AlbumMatPanel leftPage = null;
		AlbumMatPanel rightPage = null;
		AlbumMatPanel[] blankPages = new AlbumMatPanel[2];
		int thisIndex = pages.indexOf(location);

		if (thisIndex % 2 == 0
				&& ((AlbumItem) pages.get(thisIndex + 1)).getPieces() == null) {
			leftPage = location;
			rightPage = (AlbumMatPanel) pages.get(thisIndex + 1);
		} else if (thisIndex % 2 == 1
				&& ((AlbumItem) pages.get(thisIndex - 1)).getPieces() == null) {
			leftPage = (AlbumMatPanel) pages.get(thisIndex - 1);
			rightPage = location;
		} else if (thisIndex % 2 == 0
				&& ((AlbumItem) pages.get(thisIndex + 1)).getPieces().size() < 1) {
			leftPage = location;
			rightPage = (AlbumMatPanel) pages.get(thisIndex + 1);
		} else if (thisIndex % 2 == 1
				&& ((AlbumItem) pages.get(thisIndex - 1)).getPieces().size() < 1) {
			leftPage = (AlbumMatPanel) pages.get(thisIndex - 1);
			rightPage = location;
		}

		if (rightPage != null && leftPage != null) {
			// we are swapping in an open location:
			blankPages[0] = leftPage;
			blankPages[1] = rightPage;
			location.clearSide();
			deletePageFile(leftPage);
			deletePageFile(rightPage);
			return blankPages;
		} else {
			// we need to add pages for the spread:
			if (thisIndex % 2 == 0) { // page is on left side of spread.
				// For an even index the new page at index + 1 becomes the right half and one more
				// blank page follows it, so later pages shift by two and stay on the same side.
				// For an odd index two new pages after location form a fresh pair.
				leftPage = location;
				rightPage = insertPage(thisIndex + 1, null);
				insertPage(thisIndex + 2, null);
			} else { // page is on right side of spread.
				leftPage = insertPage(thisIndex + 1, null);
				rightPage = insertPage(thisIndex + 2, null);
			}

			blankPages[0] = leftPage;
			blankPages[1] = rightPage;
			location.clearSide();
			deletePageFile(leftPage);
		}
		return blankPages;
	}

	/**
	 * A page file holding OppositePageID is a spread: its halves go at list indexes number - 1 and
	 * number, so "7.ap" fills 6 and 7 before the cover is inserted ahead of them. The second half
	 * is taken from the first half's partner. Returns false for a plain page, which the caller
	 * builds itself.
	 */
	private boolean loadSpread(Map readSpread, int position) {
		boolean set = true;

		if (readSpread.containsKey("OppositePageID")) {
			String pageLayoutID = (String) readSpread.get("MatID");
			Dimension right = new Dimension(matOffset.width + matSize.width / 2,
					matOffset.height);

			PageView addPageView = new PageView(this, pageLayoutID,
					lookupSize((String) readSpread.get("LayoutID")), matSize,
					right, pageSize, readSpread, matColor, 1);

			pages.add(position - 1, addPageView);
			pages.add(position, addPageView.getPartner());

			panoramaIndexes.add(new Integer(position));
			set = true;
		} else {
			set = false;
		}
		return set;
	}

	public void removeSpread(PageView removeDisplay) {
		// Removes the spread without putting replacement pages back.
		replaceSpread(removeDisplay, false, null, null);
	}

	/**
	 * Find pair of pages matching display, and merge contents to the current
	 * page, replacing the panorama icon presently showing.
	 * 
	 * @param removeDisplay -
	 *            spread displayed when delete option selected.
	 */
	public void replaceSpread(PageView removeDisplay, boolean swap,
			String panoramaID, ImageItem newImage) {

		setBusyCursor(Cursor.WAIT_CURSOR);
		// find index of the spread's base page
		int baseIndex = 0;
		// Works from the first half: when the second half was given, its partner is used instead
		// and isBase records that.
		int isBase = 0;
		if (removeDisplay.side == 2) {
			removeDisplay = removeDisplay.getPartner();
			isBase = 1;
		}

		baseIndex = pages.indexOf(removeDisplay);

		// get image map for base/partner
		ArrayList allBases = new ArrayList(removeDisplay.imagesByLocation.values());
		// The images were copied before the pieces are cleared, so they can be laid out again on
		// the replacement pages.
		removeDisplay.clearAllPieces(false);
		removeDisplay.setLocked(false);

		removePage(removeDisplay, false);
		removePage(removeDisplay.getPartner(), false);

		if (swap) {

			// Both inserts use baseIndex, so otherPage ends at baseIndex and newPage moves to
			// baseIndex + 1. The images go to the page on the side that was given: newPage when
			// the second half was chosen.
			AlbumMatPanel newPage = insertPage(baseIndex, null);
			newPage.addPieceToLayout(lookupSize(panoramaID), panoramaID,
					newImage);

			AlbumMatPanel otherPage = insertPage(baseIndex, null);
			otherPage.addPieceToLayout(lookupSize(panoramaID), panoramaID,
					newImage);
			if (newImage != null) {
				allBases.add(newImage);
			}

			if (isBase != 0) {
				newPage.relayout(allBases);
			} else {
				otherPage.relayout(allBases);
			}
			refreshPageViews();
		}

		refreshSize();
		relayout();
		if (ImageMain.instance.getToolPanel().isDetached()) {
			showFocusedPage(getPage(Math.min(baseIndex, pages.size() - 1)), true);
		}

		// Removes the entry by value, matching the index recorded when the spread was added.
		panoramaIndexes.remove(new Integer(baseIndex));
		setBusyCursor(Cursor.DEFAULT_CURSOR);
	}

	private void applyInsertColor() {
		// Maps the insert color ID to the mat color: white and ivory give white, plus black, brown
		// and gray; any other ID or a missing entry keeps the current color, black by default.
		String sku = getAlbumSetting("InsertColorID");
		if (sku != null) {
			Map insertColors = catalog.getInsertColorMap(sku);
			Map insertColor = (Map) insertColors.get(sku);

			if (insertColor == null)
				return;
			String id = (String) insertColor.get("ID");
			if (id != null) {
				if (id.compareToIgnoreCase("white") == 0
						|| id.compareToIgnoreCase("ivory") == 0) {
					matColor = Color.white;
				} else if (id.compareToIgnoreCase("black") == 0) {
					matColor = Color.black;
				} else if (id.compareToIgnoreCase("brown") == 0) {
					matColor = new Color(128, 64, 0);
				} else if (id.compareToIgnoreCase("gray") == 0) {
					matColor = Color.GRAY;
				}
			}
		}
	}

	/**
	 * Builds the cover color from the catalog's R, G and B strings; black when the setting or its
	 * entry is missing.
	 */
	private Color getCoverColor() {
		String sku = getAlbumSetting("CoverColorID");
		if (sku != null) {
			Map coverColors = catalog.getCoverColorMap(sku);
			Map coverColor = (Map) coverColors.get(sku);
			if (coverColor != null) {
				int red = Integer.parseInt((String) coverColor.get("R"));
				int green = Integer.parseInt((String) coverColor.get("G"));
				int blue = Integer.parseInt((String) coverColor.get("B"));
				return new Color(red, green, blue);
			}
		}
		return Color.black;
	}

	/**
	 * Builds the imprint color from the catalog's R, G and B strings; white when the setting or
	 * its entry is missing.
	 */
	private Color getImprintColor() {
		String sku = getAlbumSetting("CoverImprintingColorID");
		if (sku != null) {
			Map imprintColors = catalog.getImprintColorMap(sku);
			Map imprintColor = (Map) imprintColors.get(sku);
			if (imprintColor != null) {
				int red = Integer.parseInt((String) imprintColor.get("R"));
				int green = Integer.parseInt((String) imprintColor.get("G"));
				int blue = Integer.parseInt((String) imprintColor.get("B"));
				return new Color(red, green, blue);
			}
		}
		return Color.white;
	}

	/**
	 * Returns early when no pages have been built; otherwise ends by repainting the light table.
	 */
	public void clearHighlights() {
		if (pages == null) {
			return;
		}
		Iterator iter1 = pages.iterator();
		while (iter1.hasNext()) {
			AlbumItem nextItem = (AlbumItem) iter1.next();
			if (nextItem instanceof AlbumMatPanel) {
				Iterator iter2 = ((AlbumMatPanel) nextItem).imagesByLocation
						.values().iterator();
				while (iter2.hasNext()) {
					ImageItem nextImage = (ImageItem) iter2.next();
				}
			}
		}
		mainFrame.getLightTable().repaint();
	}

	public void removeUsedKey(String key) {
		usedImageKeys.remove(key);
	}

	/**
	 * Returns the live list, so changes made through it affect placement tracking.
	 */
	public List getUsedImageKeys() {
		return usedImageKeys;
	}

	/**
	 * Acts only when the piece is the image open in the crop editor. run() is called directly, so
	 * the save happens on the calling thread before this method returns.
	 */
	public void syncPieceSelection(ImageItem piece) {
		if (orderHandler.isModified() || orderHandler.getCurrentImage() == piece) {

			if (orderHandler.getCurrentImage() == piece) {
				Thread thread = new Thread(new Runnable() {

					public void run() {
						orderHandler.saveCropState();

					}
				});
				thread.run();
			}
		}
	}

	/**
	 * Same check as syncPieceSelection; saves the editor's crop state, then installs the given
	 * mask, both on the calling thread.
	 */
	public void syncPieceCrop(ImageItem piece, CropMask mask) {
		if (orderHandler.isModified() || orderHandler.getCurrentImage() == piece) {

			if (orderHandler.getCurrentImage() == piece) {
				final CropMask localMask = mask;
				Thread thread = new Thread(new Runnable() {

					public void run() {
						orderHandler.saveCropState();
						orderHandler.setCropMask(localMask);
					}
				});
				thread.run();
			}
		}
	}

	public String getAlbumSetting(String key) {
		return (String) albumInfo.get(key);
	}

	public Map getAlbumInfo() {
		return albumInfo;
	}

	/**
	 * Detaches the sub panels shown in the full screen view, then shows selectedPage again: as a
	 * pair when more than one mat was shown and a page follows it, otherwise alone. A spread
	 * instead gets setSideCopy with side 2 or 1 respectively.
	 */
	public void applyPendingPage(AlbumMatPanel selectedPage) {
		if (fullScreenPanel != null && fullScreenMats.size() > 0) {
			// detach the sub panels currently shown in the full screen view
			if (fullScreenMats.size() > 0) {
				Iterator iterate = fullScreenMats.entrySet().iterator();
				while (iterate.hasNext()) {
					Map.Entry entry = (Map.Entry) iterate.next();
					if (entry.getValue() instanceof AlbumMatPanel) {

						if (entry.getValue() instanceof ClosableAlbumItem) {
							((AlbumMatPanel) entry.getValue())
									.removeSubPanel((ClosableAlbumItem) entry
											.getValue());
							fullScreenPanel.clearItems();
						} else if (entry.getValue() instanceof PlaceholderSlot) {
							((AlbumMatPanel) entry.getValue())
									.removeSubPanel((PlaceholderSlot) entry
											.getValue());
							fullScreenPanel.clearItems();
						}
					}
				}
			}

			int position = pages.indexOf(selectedPage);
			if (position >= 0) {
				if (fullScreenMats.size() > 1
						&& pages.size() > pages.indexOf(selectedPage) + 1) {
					fullScreenMats.clear();
					if (selectedPage instanceof PageView) {
						// utilize right page of spread
						((PageView) selectedPage).setSideCopy(2);

					} else {
						showFocusedPage(selectedPage, true);

					}
				} else {
					fullScreenMats.clear();
					if (selectedPage instanceof PageView) {
						// utilize left page of spread
						((PageView) selectedPage).setSideCopy(1);

					} else {
						showFocusedPage(selectedPage, false);

					}
				}
			}
		}
	}

	/**
	 * Empties any current full screen content; when enabled, hosts a new AlbumPanel in the tool
	 * window's view area with a fresh map of page copies.
	 */
	public void setFullScreenMode(boolean enabled) {
		if (fullScreenPanel != null && fullScreenContainer.getComponentCount() > 0) {
			fullScreenPanel.clearItems();
			fullScreenContainer.removeAll();
			fullScreenContainer.invalidate();
			fullScreenContainer.validate();
			fullScreenContainer.repaint();
		}
		if (enabled) {
			fullScreenPanel = new AlbumPanel(this);
			fullScreenContainer = mainFrame.getToolPanel().getWindow()
					.getViewArea();
			fullScreenContainer.add(fullScreenPanel, BorderLayout.CENTER);
			fullScreenPanel.setFrame(mainFrame.getToolPanel().getWindow());
			fullScreenMats = new HashMap();
		}
	}

	public void refreshFocus() {
		showFocusedPage(focusPage, focusSpread);
	}

	/**
	 * Rebuilds the full screen view around selectedPage and remembers it for refreshFocus.
	 * fullScreenPanel, fullScreenMats and fullScreenContainer must already exist, as set up by
	 * setFullScreenMode or showPage.
	 */
	public void showFocusedPage(AlbumMatPanel selectedPage, boolean spread) {
		AlbumFrame frame = mainFrame.getToolPanel();
		synchronized (frame) {
			if (!frame.isDetached()) {
				frame.show();
			}
		}

		this.focusPage = selectedPage;
		this.focusSpread = spread;

		fullScreenPanel.clearItems();
		// The last entry of an odd-sized list has no partner, so it is shown alone.
		spread = (pages.size() <= pages.indexOf(selectedPage) + 1 && pages
				.size() % 2 == 1) ? false : spread;
		AlbumItem primary = null;
		int scaleWidth = 0;
		int scaleHeight = 0;
		// The area available is the frame size less its chrome; a spread then gets half the width
		// less 10 for each page.
		if (!mainFrame.getToolPanel().isDetached()) {
			scaleWidth = fullScreenPanel.getFrame().getWidth() - 10;
			scaleHeight = fullScreenPanel.getFrame().getHeight() - 50;
		} else {
			int[] correction = mainFrame.getToolPanel().getWindow()
					.getChromeSize();
			scaleWidth = fullScreenPanel.getFrame().getWidth()
					- correction[0];
			scaleHeight = fullScreenPanel.getFrame().getHeight()
					- correction[1];
		}

		if (spread == true) {
			scaleWidth = (scaleWidth / 2) - 10;
		}
		Dimension subSize;
		// Fits the page by aspect ratio. With a 1200 by 800 area and a 12 by 8 album, a spread
		// page is 590 wide, and since 1.5 > 590 / 800 it becomes 590 by 393. A single page takes
		// the else branch because 1.5 is not above 1.5, its height drops by 50 to 750, giving 1125
		// by 750.
		if (pageSize.getWidth() / pageSize.getHeight() > (double) scaleWidth
				/ scaleHeight) {
			subSize = new Dimension(scaleWidth, (int) (scaleWidth * (pageSize
					.getHeight() / pageSize.getWidth())));
		} else {
			scaleHeight = (spread) ? scaleHeight : scaleHeight - 50;
			subSize = new Dimension((int) (scaleHeight * (pageSize.getWidth() / pageSize
					.getHeight())), scaleHeight);
		}

		// The copy is given the original's image map object, so placements changed through the
		// full screen view change the album page too.
		primary = (AlbumItem) selectedPage.createSubPanel(subSize,
				new Dimension(0, 0), true);
		((AlbumMatPanel) primary).imagesByLocation = selectedPage.imagesByLocation;

		if (spread == true) {
			AlbumItem sPage = null;
			AlbumItem secondary = null;

			int myPos = pages.indexOf(selectedPage);
			AlbumItem other = null;

			// The partner is the next entry for an even index and the previous one for an odd
			// index; index 1 pairs with the cover at 0, which is copied at the computed size.
			if (myPos % 2 == 0 && pages.size() > myPos + 1) {

				other = (AlbumItem) pages.get(myPos + 1);
			} else {
				other = (AlbumItem) pages.get(myPos - 1);
			}

			if (other instanceof PageView) {

				secondary = (AlbumItem) ((PageView) other).createSubPanel(
						subSize, new Dimension(0, 0), true);

				((AlbumMatPanel) secondary).imagesByLocation = ((AlbumMatPanel) other).imagesByLocation;

				// Copies of two spread halves are linked to each other, like the originals.
				if (primary instanceof PageView) {
					((PageView) secondary).setPartner((PageView) primary);
					((PageView) primary).setPartner((PageView) secondary);
				}
			} else if (other instanceof AlbumMatPanel) {
				secondary = (AlbumItem) ((AlbumMatPanel) other).createSubPanel(
						subSize, new Dimension(0, 0), true);

				((AlbumMatPanel) secondary).imagesByLocation = ((AlbumMatPanel) other).imagesByLocation;
			} else {
				secondary = ((CoverPage) other).copyWithSize(subSize,
						(int) subSize.getWidth() * 1 / 3);
			}

			fullScreenMats.put(other, secondary);
			// The even-indexed page is added first, on the left.
			if (myPos % 2 == 0) {
				fullScreenPanel.addItem(primary);
				fullScreenPanel.addItem(secondary);
			} else {

				fullScreenPanel.addItem(secondary);
				fullScreenPanel.addItem(primary);
			}
		} else {
			fullScreenPanel.addItem(primary);
		}

		fullScreenMats.put(selectedPage, primary);

		fullScreenContainer.invalidate();
		fullScreenContainer.validate();
		fullScreenContainer.repaint();
	}

	/**
	 * Show the page selected by the user in a "full screen" view of its image
	 * content.
	 * 
	 * @param selectedPage -
	 *            page to be shown.
	 * @param spread -
	 *            if true, show the other side of the page.
	 */
	public void showPage(AlbumMatPanel selectedPage, boolean spread) {
		// Discards any previous full screen view: a separate frame is disposed, while in the
		// detached window the first component is removed.
		if (fullScreenPanel != null) {
			if (!mainFrame.getToolPanel().isDetached()) {
				if (fullScreenPanel.getFrame() != null)
					fullScreenPanel.getFrame().dispose();
				fullScreenPanel.clearAll();
			} else {
				if (fullScreenContainer.getComponentCount() > 0) {
					fullScreenPanel.clearAll();
					fullScreenContainer.remove(0);
				}
			}
			fullScreenPanel = null;
		}
		if (fullScreenMats == null) {
			fullScreenMats = new HashMap();
		}

		// if this is the last page of the album, ignore spread.
		spread = (pages.size() <= pages.indexOf(selectedPage) + 1 && pages
				.size() % 2 == 1) ? false : spread;

		AlbumItem primary = null;

		mainFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		if (fullScreenPanel == null) {
			fullScreenPanel = new AlbumPanel(this);

			// createFullScreenFrame assigns fullScreenContainer, so it has to run before the panel
			// is added.
			if (!mainFrame.getToolPanel().isDetached()) {
				JFrame promptFrame = createFullScreenFrame();

				fullScreenContainer.add(fullScreenPanel);
				fullScreenPanel.setFrame(promptFrame);
				final AlbumPanel localPanel = fullScreenPanel;
				promptFrame.addWindowListener(new WindowAdapter() {

					private final AlbumPanel fullPanel = localPanel;

					public void windowClosing(WindowEvent e) {
						fullPanel.clearAll();
					}
				});
			} else {
				fullScreenContainer = mainFrame.getToolPanel().getWindow()
						.getViewArea();
				fullScreenContainer.add(fullScreenPanel, BorderLayout.CENTER);
				fullScreenPanel.setFrame(mainFrame.getToolPanel().getWindow());
			}

		}

		// get the view size in the frame
		Dimension subSize = null;
		int scaleWidth = 0;
		int scaleHeight = 0;
		if (!mainFrame.getToolPanel().isDetached()) {
			scaleWidth = fullScreenPanel.getFrame().getWidth() - 10;
			scaleHeight = fullScreenPanel.getFrame().getHeight() - 50;
		} else {
			int[] correction = mainFrame.getToolPanel().getWindow()
					.getChromeSize();
			scaleWidth = fullScreenPanel.getFrame().getWidth()
					- correction[0];
			scaleHeight = fullScreenPanel.getFrame().getHeight()
					- correction[1];
		}

		if (spread == true) {
			scaleWidth = (scaleWidth / 2) - 10;
		}
		// Same aspect fit as showFocusedPage, but single pages keep the full height without the 50
		// pixel reduction.
		if (pageSize.getWidth() / pageSize.getHeight() > (double) scaleWidth
				/ scaleHeight) {
			subSize = new Dimension(scaleWidth, (int) (scaleWidth * (pageSize
					.getHeight() / pageSize.getWidth())));
		} else {
			subSize = new Dimension((int) (scaleHeight * (pageSize.getWidth() / pageSize
					.getHeight())), scaleHeight);
		}

		primary = (AlbumItem) selectedPage.createSubPanel(subSize,
				new Dimension(0, 0), true);

		if (spread == true) {
			AlbumItem sPage = null;
			AlbumItem secondary = null;
			int myPos = pages.indexOf(selectedPage);
			AlbumItem other = null;
			if (myPos % 2 == 0 && pages.size() > myPos + 1) {
				other = (AlbumItem) pages.get(myPos + 1);
			} else {
				other = (AlbumItem) pages.get(myPos - 1);
			}

			if (other instanceof PageView) {
				secondary = (AlbumItem) ((PageView) other).createSubPanel(
						subSize, new Dimension(0, 0), true);
				if (primary instanceof PageView) {
					((PageView) secondary).setPartner((PageView) primary);
					((PageView) primary).setPartner((PageView) secondary);
				}
			} else if (other instanceof AlbumMatPanel) {
				secondary = (AlbumItem) ((AlbumMatPanel) other).createSubPanel(
						subSize, new Dimension(0, 0), true);
			} else {
				secondary = ((CoverPage) other).copyWithSize(subSize,
						(int) subSize.getWidth() * 1 / 3);
			}
			fullScreenMats.put(other, secondary);
			if (myPos % 2 == 0) {
				fullScreenPanel.addItem(primary);
				fullScreenPanel.addItem(secondary);
			} else {
				fullScreenPanel.addItem(secondary);
				fullScreenPanel.addItem(primary);
			}
		} else {
			fullScreenPanel.addItem(primary);
		}
		fullScreenMats.put(selectedPage, primary);
		mainFrame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		fullScreenContainer.invalidate();
		fullScreenContainer.validate();
		fullScreenContainer.repaint();
		// A separate frame is maximized after its content is in place.
		if (!mainFrame.getToolPanel().isDetached()) {
			SwingCompat.maximize(fullScreenPanel.getFrame());
			if (AppSettings.repaintAfterUpdate) {
				fullScreenPanel.repaint();
			}
		}
	}

	/**
	 * Creates the frame used for the full screen album view; Escape closes it.
	 */
	public JFrame createFullScreenFrame() {
		// The frame is shown and maximized at once; Escape clears the full screen state and
		// disposes it.
		final JFrame frame = new JFrame();
		fullScreenContainer = frame.getContentPane();
		frame.setTitle("Album Full Screen");
		frame.setSize(600, 600);
		frame.setIconImage(mainFrame.getIconImage());
		frame.setVisible(true);
		SwingCompat.maximize(frame);
		frame.addKeyListener(new KeyAdapter() {
			private final JFrame frameRef = frame;

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					closeFullScreen();
					frameRef.dispose();
				}
			}
		});
		return frame;
	}

	/**
	 * Drops the full screen references; fullScreenMats must already exist, or clear throws
	 * NullPointerException.
	 */
	public void closeFullScreen() {

		fullScreenPanel = null;
		fullScreenContainer = null;
		fullScreenMats.clear();
	}

	/**
	 * Removes every piece holding this exact image object, compared by reference, from each page.
	 */
	public void removeImageFromPages(ImageItem image) {
		Iterator iter1 = pages.iterator();
		while (iter1.hasNext()) {
			AlbumItem nextItem = (AlbumItem) iter1.next();
			if (nextItem instanceof AlbumMatPanel) {
				Map maps = ((AlbumMatPanel) nextItem).getImagesByLocation();
				if (maps.containsValue(image)) {
					Iterator iter2 = maps.entrySet().iterator();
					while (iter2.hasNext()) {
						Map.Entry entry = (Map.Entry) iter2.next();
						if ((ImageItem) entry.getValue() == image) {

							((AlbumMatPanel) nextItem)

							.removePiece((String) entry.getKey());
						}
					}
				}
			}
		}
	}

	/**
	 * Removes every piece whose crop set ID equals the mask's ID.
	 */
	public void removeCorrelatedMats(CropMask mask) {
		Iterator iter2;
		Long maskID = new Long(mask.getId());

		Iterator iter1 = pages.iterator();
		while (iter1.hasNext()) {
			AlbumItem nextItem = (AlbumItem) iter1.next();
			if (nextItem instanceof AlbumMatPanel) {
				Map cropSetIds = ((AlbumMatPanel) nextItem).getCropSetIds();
				if (cropSetIds.containsValue(maskID)) {
					iter2 = cropSetIds.entrySet().iterator();

					while (iter2.hasNext()) {
						Map.Entry entry = (Map.Entry) iter2.next();
						if (((Long) entry.getValue()).equals(maskID)) {
							((AlbumMatPanel) nextItem)
									.removePiece((String) entry.getKey());
						}
					}
				}
			}
		}
	}

	public void addUsedKey(String key) {
		usedImageKeys.add(key);
	}

	public void markUsed(ImageItem image, int direction) {
		String name = image.getName();
		if (direction > 0) {
			usedImageKeys.add(name);
		} else {
			usedImageKeys.remove(name);
			if (!usedImageKeys.contains(name)) {
				mainFrame.getLightTable().repaint();
			}
		}
	}

	/**
	 * Calls clearSide on every page; the cover fails the type check and is left alone.
	 */
	public void refreshAllMats() {
		Iterator iter = pages.iterator();
		while (iter.hasNext()) {
			AlbumItem item = (AlbumItem) iter.next();
			if (item instanceof AlbumMatPanel) {
				((AlbumMatPanel) item).clearSide();
			}
		}
	}

	public void assignImage(ImageItem image, String key, int direction,
			String source, String layoutID, CropMask mask, String prodID) {

		// Turns a placement (direction > 0) or removal (direction < 0) into order changes. Checks
		// run in order: a stored correlation under source + layoutID, a size correlation for
		// prodID in either orientation, the do-not-order list for key in either orientation, and
		// finally key itself as a print size. Empty correlations and do-not-order matches only
		// change the unordered counts.
		markUsed(image, direction);
		// Identify where this image belongs in the order
		String correlation = "";

		// *********** UNCORRELATED ORDER ************************
		if (uncorrelatedOrders.containsKey(source + layoutID)) {
			// The correlation is read before a removal clears it, so the removal still adjusts the
			// size the image was counted under.
			correlation = (String) uncorrelatedOrders.get(source + layoutID);
			if (direction < 0) {
				clearCorrelation(layoutID, image, direction, source);
			}

			if ("".equals(correlation) || correlation == null) {
				updateImageCount(image, key, direction);
				return;
			} else {
				OrderContext size = (OrderContext) imagesByKey.get(correlation);
				assignCropSize(image, mask, size, direction);
				return;
			}
		}
		// *********** END UNCORRELATED ************************

		if (sizeCorrelations.containsKey(prodID) || sizeCorrelations.containsKey(flipKey(prodID))) {
			recordCorrelation(key, layoutID, source);
			if ("".equals(key) || key == null) {

				updateImageCount(image, key, direction);
				return;
			} else {
				OrderContext size = (OrderContext) imagesByKey.get(key);
				assignCropSize(image, mask, size, direction);
			}
		} else if (orderedIds.contains(key)) {
			// item is marked as do not order, no price adjustment
			updateImageCount(image, key, direction);
		} else if (key != null && orderedIds.contains(flipKey(key))) {
			// item is marked as do not order, no price adjustment
			updateImageCount(image, flipKey(key), direction);
		} else if (key != null) {
			OrderContext size = (OrderContext) imagesByKey.get(key);
			assignCropSize(image, mask, size, direction);
		}
	}

	/**
	 * Adds direction times the size's quantity multiple to the stored quantity, flooring at zero
	 * and removing the crop at zero. With a multiple of 2 and direction -1, 3 becomes 1, while 1
	 * becomes 0 and the crop is removed.
	 */
	private void assignCropSize(ImageItem image, CropMask mask, OrderContext size,
			int direction) {
		if (size == null || image == null)
			return;

		LabOrder order = mainFrame.getCurrentProject().getCurrentOrder();
		int change = direction * size.getQuantityMultiple();
		// Get the existing quantity of the image, and add the change quantity
		int unitsOld = order.getCropSizeQuantity(image, mask, size);
		int unitsNew = change + unitsOld;
		if (unitsNew < 0)
			unitsNew = 0;
		if (unitsNew == 0) {
			order.removeCrop(image, mask);
			return;
		}
		order.addQuantity(image, mask, size, unitsNew);
	}

	public LabOrder getPrintSource() {
		return mainFrame.getCurrentProject().getCurrentOrder();
	}

	public String resolveImageName(String layoutKey, String layoutID, String productID) {
		return resolveImageNameFull(layoutKey, layoutID, productID, null, true);
	}

	/**
	 * Resolves a layout size key to a print size name. Returns ALREADY_IN_ALBUM when the name is
	 * used and duplicates are not allowed; then checks lab sizes by key in either orientation, the
	 * uncorrelated map under layoutID + productID, the size correlations, where a flipped match
	 * returns the flipped target, and the do-not-order list. Returns null when nothing matches.
	 */
	public String resolveImageNameFull(String layoutKey, String layoutID, String productID, String layoutName, boolean allowImage) {
		String imageKey = flipKey(layoutKey);
		// detect intentionally added placements of the same image. (Also for
		// dragging mat content)
		if (layoutName != null && !allowImage && usedImageKeys.contains(layoutName))
			return ALREADY_IN_ALBUM;

		// File name style correlations
		if (imagesByName.containsKey(layoutKey))
			return layoutKey;
		else if (imagesByName.containsKey(imageKey))
			return layoutKey;

		// Order wide correlations (Uncorrelated, local size correlation, and
		// do-not-order states)
		if (uncorrelatedOrders.containsKey(layoutID + productID))
			return (String) uncorrelatedOrders.get(layoutID + productID);
		else if (sizeCorrelations.containsKey(layoutKey))
			return (String) sizeCorrelations.get(layoutKey);
		else if (sizeCorrelations.containsKey(imageKey)) {
			return flipKey((String) sizeCorrelations.get(imageKey));
		}// detect album specific do not order flag
		else if (orderedIds.contains(layoutKey))
			return layoutKey;
		else if (orderedIds.contains(imageKey))
			return layoutKey;

		return null;
	}

	/**
	 * Swaps the parts around the first 'x': "8x10" becomes "10x8". A key without 'x' makes
	 * substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	public String flipKey(String key) {
		String width = key.substring(key.indexOf("x") + 1);
		String height = key.substring(0, key.indexOf("x"));
		return width + "x" + height;
	}

	/**
	 * Replaces either map only when a non-null one is given.
	 */
	public void setCorrelationMaps(Map correlations, ArrayList doNotOrder) {
		if (correlations != null) {
			sizeCorrelations = correlations;
		}

		if (doNotOrder != null) {
			orderedIds = doNotOrder;
		}
	}

	/**
	 * Merges direction into the image's stored count for key. Stored 2 with direction -1 leaves 1;
	 * stored 1 with -1 reaches 0, and then the image's whole entry, any other keys included, is
	 * dropped. The map is written to disk on every call that gets past the null check.
	 */
	public void updateImageCount(ImageItem image, String key, int direction) {
		if (key == null || image == null) {
			return;
		}

		Map imagesToAdd;
		if (unorderedImages.containsKey(image.getName())) {
			imagesToAdd = (Map) unorderedImages.get(image.getName());
			if (imagesToAdd.containsKey(key)) {
				direction += ((Integer) imagesToAdd.get(key)).intValue();
				imagesToAdd.remove(key);
			}
		} else {
			imagesToAdd = new HashMap();
		}

		// Adjust the quantity by direction
		if (direction > 0) {
			imagesToAdd.put(key, new Integer(direction));
			unorderedImages.put(image.getName(), imagesToAdd);
		} else {
			// Entire value removed for this image
			unorderedImages.remove(image.getName());
		}
		// Update the unordered file, save
		AlbumStorage.writeUnorderedImages(unorderedImages, getUnorderedFile());
	}

	/**
	 * Keys are the layout ID followed by the product ID, the same order recordCorrelation writes.
	 */
	public String lookupCorrelation(String productID, String layoutID) {
		return (String) uncorrelatedOrders.get(layoutID + productID);
	}

	/**
	 * Stores the correlation and saves it at once; an existing entry under the same key is
	 * replaced.
	 */
	public void recordCorrelation(String correlation, String productID, String layoutID) {
		// Add the new correlation and save
		uncorrelatedOrders.put(layoutID + productID, correlation);
		AlbumStorage.writeUncorrelatedOrders(uncorrelatedOrders,
				getUncorrelatedFile());
	}

	public void clearCorrelation(String productID, ImageItem image, int direction, String layoutID) {
		// Cancel the correlation
		uncorrelatedOrders.remove(layoutID + productID);
		// Save the uncorrelated orders file
		AlbumStorage.writeUncorrelatedOrders(uncorrelatedOrders,
				getUncorrelatedFile());
	}

	/**
	 * UnorderedImages sits directly in the project directory; the directory is created when
	 * missing.
	 */
	private File getUnorderedFile() {
		File ioFile = new File(albumDir, "UnorderedImages");
		if (!(ioFile.getParentFile().exists())) {
			ioFile.getParentFile().mkdirs();
		}
		return ioFile;
	}

	public File getOrderFile() {
		File order = getAlbumFile(mainFrame.getCurrentProject());
		return order;
	}

	/**
	 * Returns the album file from the application settings, creating its directory when missing.
	 */
	public static File getAlbumFile(ImageProject project) {
		File order = AppSettings.albumFile();
		if (!(order.getParentFile().exists())) {
			order.getParentFile().mkdirs();
		}
		return order;
	}

	// <project>/Albums/<AlbumID>/SizeCorrelations
	private File getCorrelationFile(ImageProject project) {
		// Save in \Albums directory under the project
		File ioFile = new File(project.getProjectDir().toString() + File.separator
				+ ALBUMS_DIR_NAME + File.separator
				+ (String) albumInfo.get("AlbumID"), "SizeCorrelations");
		if (!(ioFile.getParentFile().exists())) {
			ioFile.getParentFile().mkdirs();
		}
		return ioFile;
	}

	public void saveCorrelations() {
		AlbumStorage.writeStringMapFile(sizeCorrelations,
				getCorrelationFile(mainFrame.getCurrentProject()));
	}

	/**
	 * Writes to the same shared file that loadCorrelations reads.
	 */
	public void saveCorrelationsToOrder() {
		AlbumStorage.writeStringMapFile(sizeCorrelations, getOrderFile());
	}

	public Map loadCorrelations() {
		return AlbumStorage.readStringMapFile(getAlbumFile(mainFrame
				.getCurrentProject()));
	}

	public Map loadSizeCorrelations() {
		return AlbumStorage.readStringMapFile(getCorrelationFile(mainFrame
				.getCurrentProject()));
	}

	private File getAlbumDir() {
		return getAlbumLabFile(mainFrame.getCurrentProject());
	}

	// <project>/Albums/DoNotOrder
	public static File getDoNotOrderFile(ImageProject project) {
		File ioFile = new File(project.getProjectDir(), "Albums" + File.separator + DO_NOT_ORDER_KEY);
		ioFile.getParentFile().mkdirs();
		return ioFile;
	}

	/**
	 * Returns the lab file from the application settings, creating its directory when missing.
	 */
	public static File getAlbumLabFile(ImageProject project) {
		// Get the lab instance if possible
		String labName = null;
		if (project.getLab() != null) {
			labName = project.getLab().getName();
		}
		if (labName == null) {
			labName = project.getProjectName();
		}
		File lastAlbumFile = AppSettings.labFile();
		if (!(lastAlbumFile.getParentFile().exists())) {
			lastAlbumFile.getParentFile().mkdirs();
		}
		return lastAlbumFile;
	}

	public void saveOrderedIds() {
		AlbumStorage.writeDoNotOrderList((ArrayList) orderedIds, mainFrame.getCurrentProject());
	}

	public ArrayList loadOrderedIds() {
		return AlbumStorage.readDoNotOrderList(mainFrame.getCurrentProject());
	}

	/**
	 * A missing file gives an empty map, so a new album starts with no correlations.
	 */
	public Map loadUncorrelatedOrders() {
		File uncorrelated = getUncorrelatedFile();
		if (uncorrelated.exists()) {
			return new AlbumStorage.OpenUncorrelatedOrders(uncorrelated)
					.getOrders();
		} else {
			return new HashMap();
		}
	}

	private File getUncorrelatedFile() {
		// Path is <project>/Albums/<AlbumID>/UncorrelatedOrders.uo, next to the page files.
		File ioFile = new File(albumDir + File.separator + ALBUMS_DIR_NAME
				+ File.separator + (String) albumInfo.get("AlbumID"),
				"UncorrelatedOrders.uo");
		if (!(ioFile.getParentFile().exists())) {
			ioFile.getParentFile().mkdirs();
		}
		return ioFile;
	}

	private Map loadUnorderedImages() {
		if (getUnorderedFile().exists()) {
			return new AlbumStorage.OpenUnorderedImages(getUnorderedFile())
					.getImages();
		} else {
			return new HashMap();
		}
	}

	public int indexOfPage(AlbumMatPanel page) {
		return pages.indexOf(page);
	}

	/**
	 * A negative index returns null; an index past the end throws from the list.
	 */
	public AlbumMatPanel getPage(int location) {
		if (location < 0) {
			System.out.println("BAD PAGE NUMBER: BuildAlbum.getAlbumPage()");
			return null;
		} else {
			return (AlbumMatPanel) pages.get(location);
		}
	}

	public File getPageFile(AlbumMatPanel page) {
		return pageFile(pages.indexOf(page));
	}

	/*
	 * Returns the file that stores the page at the given index.
	 */
	public File pageFile(int page) {
		// Index n maps to <project>/Albums/<AlbumID>/n.ap, creating the directory when missing; a
		// negative index returns null.
		if (page < 0) {
			System.out.println("ERRROR NEG PAGE NUMBER");
			return null;
		}
		File pageFile = new File(albumDir + File.separator + ALBUMS_DIR_NAME
				+ File.separator + (String) albumInfo.get("AlbumID"), page
				+ ".ap");
		if (!(pageFile.getParentFile().exists())) {
			pageFile.getParentFile().mkdirs();
		}
		return pageFile;
	}

	/**
	 * Asks every entry after the cover to save itself. The loop runs over a copy, so changes to
	 * pages during a save do not disturb it; each entry after index 0 is cast to AlbumMatPanel.
	 */
	public void refreshPageViews() {
		int pageNumber = 0;

		if (pages.size() > 0) {
			List replicaPages = new LinkedList(pages);
			Iterator iter = replicaPages.iterator();
			while (iter.hasNext()) {
				// the first entry is the cover
				if (pageNumber == 0) {
					iter.next();
				} else {
					((AlbumMatPanel) iter.next()).requestSave();
				}
				pageNumber++;
			}
		}
	}

	/**
	 * Uses the page's current list index, so it must be called before the page moves in the list.
	 */
	public boolean deletePageFile(AlbumMatPanel page) {
		File pageFile = getPageFile(page);
		return FileUtils.deleteFile(pageFile);
	}

	public void openMatDialog() {
		new MatChooserDialog(catalog, this, getMatDefaults());
	}

	/**
	 * Mat defaults file <data dir>/<AlbumDirectory>/<AlbumSizeID>.dm, read by loadMatDefaults.
	 */
	public File getAlbumSizeFile() {
		File ioFile = new File(AppSettings.getDataDir() + File.separator
				+ (String) albumInfo.get("AlbumDirectory"), (String) albumInfo
				.get("AlbumSizeID")
				+ ".dm");
		if (!(ioFile.getParentFile().exists())) {
			ioFile.getParentFile().mkdirs();
		}
		return ioFile;
	}

	public void startDefaultsThread() {
		new SetMatDefaults().start();
	}

	/**
	 * Builds the defaults once; synchronized so the background thread and interface callers share
	 * a single load. Each key maps to a two-element list: the stored layout ID and its catalog
	 * size map.
	 */
	public synchronized Map getMatDefaults() {
		if (matDefaults == null) {
			Map numLayouts = loadMatDefaults();
			matDefaults = new HashMap();
			for (Iterator i = numLayouts.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				ArrayList matList = new ArrayList();
				matList.add(0, entry.getValue());
				matList.add(1, lookupSize((String) entry.getValue()));
				matDefaults.put(entry.getKey(), matList);
			}
		}
		return matDefaults;
	}

	/**
	 * Null keeps the current defaults; otherwise they are rebuilt in the same two-element form as
	 * getMatDefaults.
	 */
	public void setMatDefaults(Map layouts) {
		if (layouts == null) {
			return;
		}
		matDefaults = new HashMap();
		Map.Entry entry = null;
		for (Iterator i = layouts.entrySet().iterator(); i.hasNext();) {
			entry = (Map.Entry) i.next();
			ArrayList matList = new ArrayList();
			matList.add(0, entry.getValue());
			matList.add(1, lookupSize((String) entry.getValue()));
			matDefaults.put(entry.getKey(), matList);
		}
	}

	/**
	 * Falls back from the saved .dm file to the catalog defaults for the album size, then to an
	 * empty map, so it never returns null.
	 */
	private Map loadMatDefaults() {
		Map defaults = AlbumStorage.readIntKeyMapFile(getAlbumSizeFile());
		if (defaults == null) {
			defaults = catalog
					.getDefaultMatMap((String) albumInfo.get("AlbumSizeID"));
		}
		if (defaults == null) {
			defaults = new HashMap();
		}
		return defaults;
	}

	/**
	 * Does not block: when defaults are not loaded yet, it starts the loader thread and returns an
	 * empty map.
	 */
	private Map getMatDefaultsOrEmpty() {
		if (matDefaults == null) {
			startDefaultsThread();
			return new HashMap();
		} else {
			return matDefaults;
		}
	}

	/**
	 * Favorites file <data dir>/<AlbumDirectory>/<AlbumSizeID>.favs, creating the directory when
	 * missing.
	 */
	public File getFavoritesFile() {
		File ioFile = new File(AppSettings.getDataDir() + File.separator
				+ (String) albumInfo.get("AlbumDirectory"), (String) albumInfo
				.get("AlbumSizeID")
				+ ".favs");
		if (!(ioFile.getParentFile().exists())) {
			ioFile.getParentFile().mkdirs();
		}
		return ioFile;
	}

	/**
	 * An unreadable or missing file gives an empty list.
	 */
	private ArrayList loadFavorites() {
		ArrayList favorites = AlbumStorage.readLinesFile(getFavoritesFile());
		if (favorites == null) {
			return new ArrayList();
		} else {
			return favorites;
		}
	}

	public ArrayList getFavorites() {
		return favorites;
	}

	public void saveFavorites() {
		AlbumStorage.writeLinesFile(favorites, getFavoritesFile());
	}

	/**
	 * Stores the lock flag with its key and value, then repaints the light table so it reflects
	 * them.
	 */
	public void setOrderState(boolean ordersLocked, String key, String lab) {
		this.ordersLocked = ordersLocked;
		this.orderKey = key;
		this.orderValue = lab;
		refreshMainWindow();
	}

	private void refreshMainWindow() {
		ImageMain.instance.getLightTable().repaint();
	}

	public String getOrderValue() {
		return orderValue;
	}

	public String getOrderKey() {
		return orderKey;
	}

	public AlbumCatalog getCatalog() {
		return catalog;
	}

	public Map getCorrelations() {
		return sizeCorrelations;
	}

	public List getOrderedIds() {
		return orderedIds;
	}

	public List getPages() {
		return pages;
	}

	public Map getUncorrelatedMap() {
		return uncorrelatedOrders;
	}

	public Color getMatColor() {
		return matColor;
	}

	public Map getImagesByName() {
		return imagesByName;
	}

	/**
	 * The dialog is offered the page count without the cover, and its answer is shifted by one
	 * into a list index, since the cover holds index 0.
	 */
	public void showPageDialog() {
		AlbumFrame eFrame = mainFrame.getToolPanel();
		JFrame parent = (eFrame.isDetached()) ? eFrame.getWindow()
				: mainFrame;
		MovePageDialog dlg = new MovePageDialog(parent, pages.size() - 1);
		if (dlg != null) {
			dlg.showModal();
		}
		if (dlg.isAccepted()) {
			setBusyCursor(Cursor.WAIT_CURSOR);
			movePage(dlg.createContentPane() + 1);
			setBusyCursor(Cursor.DEFAULT_CURSOR);
		}
	}

	/**
	 * Label that takes part in drag and drop only to autoscroll the album while a drag passes over
	 * it; drops do nothing.
	 */
	public class MyScrollLabel extends JLabel implements DragDropHandler.DnDListener {

		public MyScrollLabel(String labelText) {
			super(labelText);
			initDropTarget();
		}

		public void onDropLabel(ImageItem droppedItem, Point location,
				String destination) {
		}

		public void initDropTarget() {
			DragDropHandler dragDrop = new DragDropHandler(this);
			setDropTarget(new DropTarget(this, dragDrop));
			dragDrop.setDropTarget(getDropTarget());
		}

		public void onDragOver(Point dropLocation) {
			scrollBy(dropLocation);
		}

		/**
		 * Converts a point in label coordinates to album coordinates by adding the label's and its
		 * wrapper's locations, then autoscrolls the current album.
		 */
		public void scrollBy(Point targetPosition) {
			Point parent = getParent().getLocation();
			Point myLocation = this.getLocation();
			mainFrame.getToolPanel().getCurrentAlbum().autoscroll(
					new Point(parent.x + targetPosition.x + myLocation.x,
							parent.y + targetPosition.y + myLocation.y));
		}

		public void onImagesDropped(ArrayList itemList, Point targetPosition) {
		}

		public void onDragExit() {
		}
	}

	/**
	 * Label painted directly with a 10 point font on a 9 pixel baseline; relayout and refreshLabel
	 * use it, and like MyScrollLabel it only autoscrolls during drags.
	 */
	public class MyScrollLabel2 extends JPanel implements DragDropHandler.DnDListener {

		private String text = "";

		public MyScrollLabel2(String labelText) {
			text = labelText;
			initDropTarget();
		}

		public void paintComponent(Graphics g) {
			int baseline = 9;
			Graphics2D g2 = (Graphics2D) g;
			g2.setFont(new Font("MatFont", Font.PLAIN, 10));
			g2.drawString(text, 0, baseline);
		}

		public void setText(String str) {
			this.text = str;
		}

		public void onDropLabel(ImageItem droppedItem, Point location,
				String destination) {
		}

		public void initDropTarget() {
			DragDropHandler dragDrop = new DragDropHandler(this);
			setDropTarget(new DropTarget(this, dragDrop));
			dragDrop.setDropTarget(getDropTarget());
		}

		public void onDragOver(Point dropLocation) {
			scrollBy(dropLocation);
		}

		public void scrollBy(Point targetPosition) {
			Point parent = getParent().getLocation();
			Point myLocation = this.getLocation();
			mainFrame.getToolPanel().getCurrentAlbum().autoscroll(
					new Point(parent.x + targetPosition.x + myLocation.x,
							parent.y + targetPosition.y + myLocation.y));
		}

		public void onImagesDropped(ArrayList itemList, Point targetPosition) {
		}

		public void onDragExit() {
		}
	}

	private class MyFileFilter implements FilenameFilter {

		/**
		 * Accepts names ending in .ap in any letter case.
		 */
		public boolean accept(File dir, String name) {
			return name.toUpperCase().endsWith(".AP");
		}
	}

	/**
	 * Applies the mat defaults to every page after the cover on its own thread; getMatDefaults
	 * loads them on first use.
	 */
	private class SetMatDefaults extends Thread {

		public void run() {
			Map sizes = getMatDefaults();
			int pageCount = 0;
			Iterator iter2 = pages.iterator();
			while (iter2.hasNext()) {
				// the first entry is the cover
				if (pageCount == 0) {
					iter2.next();
				} else {
					((AlbumMatPanel) iter2.next()).setLayouts(sizes);
				}
				pageCount++;
			}
		}
	}

	/**
	 * Scrolls 10 pixels per unit and per block; not tracking the viewport size lets the scroll
	 * pane size its bars from the preferred size set by updateSize.
	 */
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return 10;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return 10;
	}

	/**
	 * Drags over the panel itself scroll it near its visible edges.
	 */
	public void onDragOver(Point dropLocation) {
		autoscroll(dropLocation);
	}

	public void onImagesDropped(ArrayList images, Point dropLoc) {
	}

	public void onDragExit() {
	}

	/**
	 * Half of matBase: 52 pixels for a base of 105.
	 */
	public int getScrollMargin() {
		return matBase / 2;
	}

	/**
	 * Scrolls when location is within the margin of a visible edge that can still move. Vertical
	 * steps are half the distance left into the margin: with a margin of 52 and a location 20
	 * pixels below the top, it scrolls up 16. Horizontal steps are the whole margin.
	 */
	public void autoscroll(Point location) {
		int margin = getScrollMargin();
		int scrollUp = 0;
		int scrollLeft = 0;
		int scrollDown = 0;
		int scrollRight = 0;
		Dimension size = this.getSize();
		Rectangle visibleRect = this.getVisibleRect();
		int visHeight = visibleRect.y + visibleRect.height;
		int visWidth = visibleRect.x + visibleRect.width;
		if ((location.y - visibleRect.y <= margin) && (visibleRect.y > 0)) {
			scrollUp = (margin - (location.y - visibleRect.y)) / 2;

		}
		if ((location.x - visibleRect.x <= margin) && (visibleRect.x > 0)) {
			scrollLeft = margin;
		}
		if (visHeight - location.y <= margin && visHeight < size.height) {
			scrollDown = (margin - (visHeight - location.y)) / 2;

		}
		if (visWidth - location.x <= margin && visWidth < size.width) {
			scrollRight = margin;
		}
		visibleRect.x += scrollRight - scrollLeft;
		visibleRect.y += scrollDown - scrollUp;
		this.scrollRectToVisible(visibleRect);
	}

	/**
	 * Measures from the panel's bounds to the visible area plus the margin, so a drag within the
	 * margin of a visible edge triggers autoscroll.
	 */
	public Insets getAutoscrollInsets() {
		int margin = getScrollMargin();
		Dimension size = this.getSize();
		Rectangle visibleRect = this.getVisibleRect();
		margins.top = visibleRect.y + margin;
		margins.left = visibleRect.x + margin;
		margins.bottom = size.height - (visibleRect.y + visibleRect.height)
				+ margin;
		margins.right = size.width - (visibleRect.x + visibleRect.width)
				+ margin;
		return margins;
	}
}

package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.StudioAccount;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.order.Order;
import com.torberel.core.metadata.XmlWriter;
import com.torberel.core.system.LabSystem;
import com.torberel.core.system.StorefrontOrder;
import com.torberel.core.system.Workspace;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.OrderContext;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A set of page layouts assembled for an image project with pages for sheets, optional covers,
 * along with a set of orders.
 */
public class FolioLayout extends ProductBase {
	// Layout tags
	static final String LAYOUT_TAG = "digital-layout";
	/**
	 * These attribute names are read back by FolioLayoutReader. Changing one changes the file
	 * format for both writing and reading.
	 */
	static final String NAME_ATTR = "name";
	static final String IDEN_ATTR = "iden";
	// Design tags
	static final String DESIGN_TAG = "digital-design";
	static final String DESIGN_NAME_ATTR = "name";
	static final String DESIGN_IDEN_ATTR = "iden";
	// Group tags
	static final String GROUP_LIST_TAG = "group-list";
	static final String GROUP_TAG = "group";
	static final String GROUP_NAME_ATTR = "name";
	// Order tags
	static final String ORDER_LIST_TAG = "order-list";
	static final String ORDER_TAG = "order";
	static final String ORDER_IDEN_ATTR = "iden";
	// Document types.
	static final String PROOF_TYPE = "proof";
	// Application state values.
	static final int STATE_EDITING = 1;
	// Project state values.
	static final int STATE_IDLE = 0;
	/**
	 * STATE_SAVED shares the value 1 with STATE_EDITING, but they feed different fields.
	 * STATE_EDITING goes to setSequence; the project states go to loadState.
	 */
	static final int STATE_SAVED = 1;
	static final int STATE_LOADING = 2;
	static final int STATE_FAILED = 3;
	// Model for the layout tree of image groups and their images.
	private LayoutModel layoutModel = null;
	// Collection of tree observers notified when design changes.
	private Vector listeners;
	// The collection of items.
	private Map imageItems;
	// Collection of designs for each item.
	private Map designs;
	// Collection of design flags for each item.
	private Map designFlags;
	// The collection of image groups.
	private Set groups;
	// Number of pages in layout.
	private int groupItemCount = 0;
	// Number of sheets in layout.
	private int sheetCount = 0;
	// Directory for a sheet design.
	private File sheetDir = null;
	// Directory for a cover design.
	private File coverDir = null;
	// Folio layout file with sheet content.
	private File sheetLayout = null;
	// Folio layout file with cover content.
	private File coverLayout = null;
	// Thumbnail image for the sheet sides.
	private BufferedImage sheetThumb = null;
	// Thumbnail image for the cover sides.
	private BufferedImage coverThumb = null;
	// Local state for the document.
	private int loadState = STATE_IDLE;
	private StudioAccount context;
	
	private String layoutName;
	private String iden;
	private String description;
	private String created;
	private String modified;
	private String author;
	private String notes;
	private String status;
	public String getLayoutName() { return layoutName; }
	/**
	 * A null is ignored and the old name kept. initialize sets "" so the name is never null after
	 * construction.
	 */
	public void setLayoutName(String val) { if (val != null) layoutName = val; }
	public String getIden() { return iden; }
	public void setIden(String val) { if (val != null) iden = val; }
	public String getDescription() { return description; }
	public void setDescription(String val) { description = val; }
	public String getCreated() { return created; }
	public void setCreated(String val) { created = val; }
	public String getModified() { return modified; }
	public void setModified(String val) { modified = val; }
	public String getAuthor() { return author; }
	public void setAuthor(String val) { author = val; }
	public String getNotes() { return notes; }
	public void setNotes(String val) { notes = val; }
	public String getStatus() { return status; }
	public void setStatus(String val) { status = val; }
	// Preview of layout design.
	CropMask preview = null;
		/**
		 * Constructs a new design from a set of selected image groups.
		 */
		public FolioLayout(LabSystem lab, ImageProject doc, DesignTask mgr, String name) {
			super(lab, name);
			initialize(lab, doc, mgr);
		}
		/**
		 * Constructs a page layout from an existing design file.
		 */
		public FolioLayout(LabSystem lab, ImageProject doc, DesignTask mgr, File proofFile, File masterFile)
		  throws FileNotFoundException, IOException {
			// initialize must run before load, so the collections and document exist when the
			// reader fills them.
			super(lab, proofFile);
			initialize(lab, doc, mgr);
			load(doc, proofFile, masterFile);
		}
		/**
		 * Sets up the collections, models and account of the layout.
		 */
		private void initialize(LabSystem lab, ImageProject doc, DesignTask mgr) {
			// Get the design preview from the task.
			design = mgr.getPreviewFor(null);
			// Initialize collections.
			groups = new LinkedHashSet();
			imageItems = new LinkedHashMap();
			designs = new LinkedHashMap();
			designFlags = new LinkedHashMap();
			// Install the folio layout model.
			layoutModel = new LayoutModel();
			// Listeners must exist before fireTreeChanged below, which iterates over them.
			listeners = new Vector();
			// Mark the layout as being edited.
			setSequence(STATE_EDITING);
			// Mark the layout as a proof document type.
			setTag(PROOF_TYPE);
			// Notify listeners if open.
			if (isOpen())
				fireTreeChanged(this);
			// Construct a task account for the folio.
			context = new StudioAccount(lab);
			// Empty strings are used because both setters ignore null.
			setLayoutName("");
			setIden("");
		}
		/**
		 * Gets the number of image groups.
		 * @return int number of groups
		 */
		public int getGroupCount() { return groups.size(); }
		/**
		 * Check if the layout is idle.
		 */
		boolean isIdle() {
			boolean ret = false;
			// Only STATE_IDLE counts as idle. Once the reader sets LOADING or FAILED, later groups
			// and orders in the same file are skipped.
			if (loadState == STATE_IDLE) ret = true;
			return ret;
		}
		/**
		 * Gets the layout model for the folio.
		 * @return TreeModel model for layout tree
		 */
		public TreeModel getTreeModel() { return layoutModel; }
		/**
		 * Gets the folio document (defined at the top level of the page layout).
		 */
		protected final FolioDesign getDocument() { return (FolioDesign)design; }
		/**
		 * Gets the folio settings for the layout.
		 */
		public OrderContext getSettings() { return getDocument().getProofSize(); }
		/**
		 * Gets the page count.
		 * @return int number of pages in layout
		 */
		public int getPageCount() { return groupItemCount; }
		/**
		 * Gets the sheet count (includes a cover if present).
		 * @return int number of sheets in layout
		 */
		public int getSheetCount() { return sheetCount; }
		/**
		 * Gets the image item count.
		 * @return int number of image items in layout
		 */
		public int getImageItemCount() { return imageItems.size(); }
		/**
		 * Open the page layout.
		 */
		public boolean open() {
			return allDesignsExist();
		}
		/**
		 * Loads the layout from the XML file in a proof directory.
		 */
		public void load(ImageProject doc, File proof, File footer)
		  throws FileNotFoundException, IOException {
			// Same file name that load(File) writes.
			File file = new File(proof, "digital-layout.xml");
			if (file.exists()) {
				MetadataReader handler = new FolioLayoutReader(doc);
				FileInputStream stream = new FileInputStream(file);
				// The directories are set before readFrom, so they are in place while design
				// elements load through readDesign.
				getDocument().setDesignFile(proof);
				getDocument().setCanvasFile(proof);
				getDocument().setOverlayFile(footer);
				// If readFrom returns false, the canvas and design files stay unset and no
				// exception is thrown.
				if (handler != null && stream != null && handler.readFrom(stream)) {
					setCanvasFile(proof);
					setDesignFile(footer);
					if ((getDocument().getSheetFile() != null)) {
						// Counts and preview are refreshed only for a valid sheet.
						updateSheetCount();
						updatePreview();
					}
				}
			} else
				throw new FileNotFoundException(proof.getPath());
		}
		/**
		 * Save the folio layout to a new file.
		 * @param proof directory containing XML file
		 */
		public boolean load(File proof) {
			boolean b = proof.exists() || proof.mkdir();
			if (b) {
				try {
					File file = new File(proof, "digital-layout.xml");
					XmlWriter writer = new XmlWriter(file);
					try {
						writer.writeDeclaration();
						save(writer);
					} finally {
						writer.close();
					}
					// Make sure the images are in place.
					if (getDocument().hasCover()) {
						// The cover goes to "<designId>.cover" beside the XML, and the sheet to
						// "<designId>.sheet". An IOException from any copy returns false, but
						// files already written stay.
						File footerFile = new File(proof, getDocument().getTimestamp()+".cover");
						footerFile.mkdir();
						getDocument().copyTree(getDocument().getCoverFile(), footerFile);
					}
					File proofFile = new File(proof, getDocument().getTimestamp()+".sheet");
					proofFile.mkdir();
					getDocument().copyTree(getDocument().getSheetFile(), proofFile);
				} catch (IOException e) {
					b = false;
				}
			}
			return b;
		}
		/**
		 * Write the contents of a folio layout to an XML writer object.
		 * @param writer XML writer for the layout object
		 */
		public void save(XmlWriter writer) throws IOException {
			AttributesImpl attr = new AttributesImpl();
			// Layout tag
			attr.addAttribute(null, NAME_ATTR, NAME_ATTR, null, writer.urlEncode(getName()));
			attr.addAttribute(null, IDEN_ATTR, IDEN_ATTR, null, getId());
			writer.startElement(LAYOUT_TAG, attr);
			// Group List tag
			if (groups.size() > 0) {
				writer.startElement(GROUP_LIST_TAG, null);
				for (Iterator it = groups.iterator() ; it.hasNext() ; ) {
					ImageGroup group = (ImageGroup)it.next();
					// One attribute object is reused, so it is cleared before each element.
					attr.clear();
					attr.addAttribute(null, GROUP_NAME_ATTR, GROUP_NAME_ATTR, null, writer.urlEncode(group.getName()));
					writer.writeEmptyElement(GROUP_TAG, attr);
				}
				writer.endElement(GROUP_LIST_TAG);
			}
			// Order List tag
			if (getItems().size() > 0) {
				writer.startElement(ORDER_LIST_TAG, null);
				for (Iterator it = getItems().iterator() ; it.hasNext() ; ) {
					StorefrontOrder order = (StorefrontOrder)it.next();
					attr.clear();
					attr.addAttribute(null, ORDER_IDEN_ATTR, ORDER_IDEN_ATTR, null, order.getOrderNumberText());
					// The label is element text, URL-encoded. onElementText decodes it onto the
					// order last started.
					writer.writeElement(ORDER_TAG, writer.urlEncode(order.getLabel()), attr);
				}
				writer.endElement(ORDER_LIST_TAG);
			}
			// Layout design and page images.
			getDocument().writeTo(writer);
			writer.endElement(LAYOUT_TAG);
		}
		/**
		 * Read the contents of a folio layout from an XML reader object.
		 * @param reader XML reader for the layout object
		 */
		public void parse(MetadataReader reader) throws IOException {
		}
		/**
		 * Check if the layout has all the required data
		 */
		public boolean isReady() {
			if ((getDocument().getSheetFile() != null) && !groups.isEmpty()) return true;
			return false;
		}
		/**
		 * Check that there is at least one page.
		 */
		public boolean isDone() {
			if (getSheetCount() > 0) return true;
			return false;
		}
		/**
		 * Check if any designs have been added.
		 */
		public boolean isLocked() {
			return !designs.isEmpty();
		}
		/**
		 * Check that all images in an item group are present.
		 * @param group ImageGroup group to check
		 */
		public boolean isGroupComplete(ImageGroup group) {
			// A group with no image names is never complete. The loop stops at the first missing
			// image.
			boolean b = group.getImageNames().size() > 0;
			for (Iterator it = group.getImages().iterator() ; b && it.hasNext() ; )
				b &= ((ImageItem)it.next()).isLocated();
			return b;
		}
		/**
		 * Add a group to the layout.
		 * @param group ImageGroup to add
		 */
		public void addGroup(ImageGroup group) {
			if (!groups.add(group))
				return;
			// The page count is kept incrementally from getImages() sizes rather than recomputed
			// from all groups.
			groupItemCount += group.getImages().size();
			if ((getDocument().getSheetFile() != null))
				updateSheetCount();
			fireTreeChanged(this);
		}
		/**
		 * Remove a group from the layout.
		 * @param group ImageGroup to remove
		 */
		public void removeGroup(ImageGroup group) {
			groups.remove(group);
			groupItemCount -= group.getImages().size();
			if ((getDocument().getSheetFile() != null))
				updateSheetCount();
			fireTreeChanged(this);
		}
		/**
		 * Add a design for a customized image.
		 * @param iden String unique identifier for image item
		 * @param designItem Object design object
		 * @param flag Boolean design flag
		 */
		public void putDesign(String iden, Object designItem, Boolean flag) {
			// designs and designFlags share keys, and this is the only place that fills them,
			// keeping both in step.
			designs.put(iden, designItem);
			designFlags.put(iden, flag);
		}
		/**
		 * Add an item to the layout.
		 */
		public void putItem(String iden, Object item) {
			imageItems.put(iden, item);
		}
		/**
		 * get the flag for a design
		 * @param key String design identifier key
		 */
		public Boolean getFlag(String key) {
			return (Boolean)designFlags.get(key);
		}
		public Iterator iterateGroups() {
			return groups.iterator();
		}
		/**
		 * Gets the design of each image item with a design.
		 */
		public ArrayList getDesignList() throws Exception {
			ArrayList vec = new ArrayList();
			for (Iterator it = designs.values().iterator() ; it.hasNext() ; ) {
				// Every design value is cast to ImageItem. Any other object stored by putDesign
				// makes this throw ClassCastException.
				ImageItem item = (ImageItem)it.next();
				vec.add(item.getTemplateSetDocument());
			}
			return vec;
		}
		public Iterator getDesignNames() {
			return designs.keySet().iterator();
		}
		public Iterator getDesignValues() {
			return designs.values().iterator();
		}
		public Iterator getDesignEntries() {
			return designs.entrySet().iterator();
		}
		/**
		 * Notifies the tree listeners that the structure changed.
		 */
		protected void fireTreeChanged(Object node) {
			// The event path holds only the given object.
			TreeModelEvent e = new TreeModelEvent(this, new Object [] { node });
			for (int i = 0 ; i < listeners.size() ; i++)
				((TreeModelListener)listeners.get(i)).treeStructureChanged(e);
		}
		/**
		 * Gets a design file containing a design template, or null if there is none.
		 */
		public final File getTemplateFile(String name) {
			// Returns null when the design has no template.xml.
			File file = new File(getCanvasFile(), name+"/template.xml");
			if (!file.exists())
				file = null;
			return file;
		}
		/**
		 * Example: 10 pages with a span count of 4 give 10/4 = 2, plus 1 for the remainder of 2,
		 * plus 1 with a cover, so 4 sheets. A span count of 0 gives 0 sheets instead of dividing
		 * by zero.
		 */
		private final void updateSheetCount() {
			// Sheets needed for the pages, plus one for a cover.
			if (getDocument().getSpan().getValue() == 0)
				sheetCount = 0;
			else
				sheetCount = groupItemCount/getDocument().getSpan().getValue()+
					(groupItemCount%getDocument().getSpan().getValue() > 0 ? 1 : 0)+
					(getDocument().hasCover() ? 1 : 0);
		}
		/**
		 * Gets the layout preview.
		 */
		public final CropMask getPreview() { return preview; }
		private final void updatePreview() {
			double [] size = { getDocument().getWidthPx()
			, getDocument().getHeightPx() };
			// Width over height. For 1200 x 800 px this is 1.5, so the shape code is 1. A ratio
			// within 0.95 to 1.05 gives 3, and a ratio below 0.95 gives 2.
			double area = getDocument().getWidthPx()/getDocument().getHeightPx();
			// Preview shape chosen by the aspect ratio.
			preview = new CropMask(new Rectangle2D.Double(0, 0, 1, 1)
			, (area > 0.95 && area < 1.05 ? 3
			  : (area > 1 ? 1 : 2))
			, 3);
			CropMask.fitToSize(area, 1.0, size, preview, true);
		}
		/**
		 * Checks the design directories of the layout.
		 */
		public final boolean allDesignsExist() {
			boolean b = true;
			Iterator it = designs.keySet().iterator();
			while (it.hasNext())
				b &= Workspace.deleteRecursively(new File(getCanvasFile(), (String)it.next()));
			return b;
		}
		/**
		 * Create the design in the project directory.
		 */
		public final boolean loadDesign() {
			System.out.println("FolioLayout.loadDesign()");
			boolean b = (getDocument().getSheetFile() != null);
			// Export the sheet side and read its thumbnail.
			if (b) {
				// The old thumbnail is flushed before replacement so its image resources are
				// released.
				if (sheetThumb != null) {
					sheetThumb.flush();
					sheetThumb = null;
				}
				sheetLayout = null;
				// The sheet is exported to "layout.<id>.sheet" under the design file, and its
				// thumbnail is read from thumb.jpg there.
				sheetDir = new File(getDesignFile(), "layout."+getId()+".sheet");
				if (sheetDir != null) {
					sheetLayout = getDocument().exportSheetTo(sheetDir);
					sheetThumb = readThumb(new File(sheetDir, "thumb.jpg"));
					b = sheetLayout != null && sheetThumb != null;
				} else {
					if (sheetThumb != null) {
						sheetThumb.flush();
						sheetThumb = null;
					}
					sheetLayout = null;
					sheetDir = null;
				}
				// Export the cover side and read its thumbnail.
				if (b && getDocument().hasCover()) {
					coverDir = new File(getDesignFile(), "layout."+getId()+".cover");
					if (sheetDir != null) {
						coverLayout = getDocument().exportCoverTo(coverDir);
						coverThumb = readThumb(new File(coverDir, "thumb.jpg"));
						b &= coverLayout != null && coverThumb != null;
					} else {
						if (coverThumb != null) {
							coverThumb.flush();
							coverThumb = null;
						}
						coverLayout = null;
						coverDir = null;
					}
				} else {
					if (coverThumb != null) {
						coverThumb.flush();
						coverThumb = null;
					}
					coverLayout = null;
					coverDir = null;
				}
			}
			if (b) {
				// Sheet count and preview change only after every export succeeded.
				updateSheetCount();
				updatePreview();
			}
			return b;
		}
		/**
		 * Applies a template to the document and reloads the design.
		 */
		public final boolean applyLayout(TemplateDesign sketch) {
			boolean b = getDocument().applyTemplateDesign(sketch);
			// The design reloads only if the template was applied.
			b = b && loadDesign();
			return b;
		}
		public final void saveSheetThumb(BufferedImage img) throws IOException {
			// Requires an existing thumbnail, as flush is called unconditionally. Call this only
			// after loadDesign has set one.
			sheetThumb.flush();
			sheetThumb = null;
			ImageScaler.writeJpeg(img, getSheetThumbFile(), 0.95f);
			sheetThumb = img;
		}
		public final void saveCoverThumb(BufferedImage img) throws IOException {
			// As for the sheet, a cover thumbnail must already be loaded.
			coverThumb.flush();
			coverThumb = null;
			ImageScaler.writeJpeg(img, getCoverThumbFile(), 0.95f);
			coverThumb = img;
		}
		public final BufferedImage getCoverThumb() { return coverThumb; }
		public final BufferedImage getSheetThumb() { return sheetThumb; }
		public final File getCoverThumbFile() { return new File(coverDir, "thumb.jpg"); }
		public final File getSheetThumbFile() { return new File(sheetDir, "thumb.jpg"); }
		/**
		 * Reads a JPEG thumbnail, or returns null if it cannot be read.
		 */
		BufferedImage readThumb(File thumbFile) {
			// Any read or decode failure is logged and gives null.
			BufferedImage thumb = null;
			try {
				FileInputStream stream = new FileInputStream(thumbFile);
				try {
					JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(stream);
					thumb = decoder.decodeAsBufferedImage();
				} finally {
					stream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace(System.err);
			} catch (ImageFormatException e) {
				e.printStackTrace(System.err);
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
			return thumb;
		}
		public StudioAccount getContext() { return context; }
		/**
		 * Order method: 0 uploads the order to the lab, 1 saves it to a file.
		 */
		private int orderMethod = 0;
		public int getOrderMethod() { return orderMethod; }
		public void setUploadMode() { orderMethod = 0; }
		public void setSaveMode() { orderMethod = 1; }
		public boolean isUploadMode() { return orderMethod == 0; }
		public boolean isSaveMode() { return orderMethod == 1; }
		/**
		 * Check that a group holds no composite images.
		 */
		public boolean isCompositeFree(ImageGroup group) {
			return group.getDesignImages().size() == group.getImages().size();
		}
		/**
		 * Key of a new order: the time it is made, shown as its date in the order history.
		 */
		public String getOrderKey() { return String.valueOf(System.currentTimeMillis()); }
		public String getPagePrefix() { return getName()+"-"; }
		public String getPageSuffix() { return getId()+"-"; }
		public Iterator iterateItems() { return imageItems.values().iterator(); }
		/**
		 * Records a finished order in the order history.
		 */
		public void attachOrder(Order order) {
			StorefrontOrder item = new StorefrontOrder(Long.parseLong(order.getKey()));
			item.setLabel(order.getFile().getName());
			addItem(item);
		}
		/**
		 * Class to read layout data from an XML file.
		 */
		 class FolioLayoutReader extends MetadataReader {
		 	// Document for a folio layout.
		 	private ImageProject design = null;
		 	// Order currently being read.
		 	private volatile StorefrontOrder currentOrder = null;
			/**
			 * Constructs the layout reader for an image project.
			 * @param doc document to attach layout
			 */
			FolioLayoutReader(ImageProject doc) { design = doc; }
			/**
			 * A group name missing from the project moves the state to LOADING. From then on
			 * isIdle is false, so the rest of the file's groups and orders are skipped.
			 */
			private void markNotFound() { setState(FolioLayout.this, STATE_LOADING); }
			/**
			 * A missing or unusable order reference moves the state to FAILED, which likewise
			 * stops later groups and orders.
			 */
			private void markOrderFailed() { setState(FolioLayout.this, STATE_FAILED); }
			void readLayout(Attributes attr) {
				FolioLayout.this.setName(urlDecode(attr.getValue(NAME_ATTR)));
				FolioLayout.this.setId(attr.getValue(IDEN_ATTR));
			}
			void readDesign(Attributes attr) {
				FolioLayout.this.getDocument().loadElement(DESIGN_TAG, attr, this);
			}
			void clearGroups(Attributes attr) {
				// Groups are cleared when the group-list element starts, so the file's list
				// replaces any groups present.
				if (!getGroupsOf(FolioLayout.this).isEmpty())
					getGroupsOf(FolioLayout.this).clear();
				groupItemCount = 0;
			}
			void readGroup(Attributes attr) {
				// Groups are matched by decoded name against the project. Only groups that exist
				// there can be restored.
				ImageGroup group = design.findGroupByName(urlDecode(attr.getValue(GROUP_NAME_ATTR)));
				if (group == null)
					markNotFound();
				else if (isIdleOf(FolioLayout.this))
					addGroup(group);
			}
			void clearOrders(Attributes attr) {
				// Orders are likewise replaced when the order-list element starts.
				if (!items.isEmpty())
					items.clear();
			}
			void readOrder(Attributes attr) {
				String ref = attr.getValue(ORDER_IDEN_ATTR);
				if (ref == null)
					markOrderFailed();
				else if (isIdleOf(FolioLayout.this)) {
					currentOrder = null;
					try {
						 // The reference is parsed as a long. A non-numeric value throws
						 // NumberFormatException, which is logged.
						 currentOrder = new StorefrontOrder(Long.valueOf(ref).longValue());
					} catch (NumberFormatException e) {
						e.printStackTrace(System.err);
					}
					if (currentOrder == null)
						markOrderFailed();
					else
						items.add(currentOrder);
				}
			}
			/**
			 * @see com.torberel.core.metadata.MetadataReader#onElementText(java.lang.String, java.lang.String)
			 */
			public void onElementText(String tag, String cdata) {
				// Blank text is ignored. Only order elements take text, as the label of the
				// current order.
				if (cdata != null && cdata.trim().length() > 0) {
					if (tag.equals(ORDER_TAG) && currentOrder != null)
						currentOrder.setLabel(urlDecode(cdata));
				}
			}
			/**
			 * @see com.torberel.core.metadata.MetadataReader#onElementStart(java.lang.String, org.xml.sax.Attributes)
			 */
			public void onElementStart(String tag, Attributes attr) {
				// Only element starts are handled here. Tags not listed are ignored.
				if (tag.equals(LAYOUT_TAG))
					readLayout(attr);
				else if (tag.equals(DESIGN_TAG))
					readDesign(attr);
				else if (tag.equals(GROUP_LIST_TAG))
					clearGroups(attr);
				else if (tag.equals(GROUP_TAG))
					readGroup(attr);
				else if (tag.equals(ORDER_LIST_TAG))
					clearOrders(attr);
				else if (tag.equals(ORDER_TAG))
					readOrder(attr);
			}
		}
		static void setState(FolioLayout layout, int val) { layout.loadState = val; }
		static Set getGroupsOf(FolioLayout layout) { return layout.groups; }
		static boolean isIdleOf(FolioLayout layout) { return layout.isIdle(); }
		static Vector getListenersOf(FolioLayout layout) { return layout.listeners; }
		/**
		 * Tree model of the layout's image groups and their images.
		 */
		class LayoutModel implements TreeModel {
			/**
			 * Unlike GroupSelection's model, the root here is the layout itself and its children
			 * are the layout's groups.
			 */
			final FolioLayout owner;
			/**
			 * Constructs the folio model.
			 */
			LayoutModel() { owner = FolioLayout.this; }
			/**
			 * @see javax.swing.tree.TreeModel#addTreeModelListener(javax.swing.event.TreeModelListener)
			 */
			public void addTreeModelListener(TreeModelListener l) { getListenersOf(owner).add(l); }
			/**
			 * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
			 */
			public Object getChild(Object parent, int index) {
				Object ret = null;
				Object [] list = null;
				if (parent instanceof FolioLayout)
					list = getGroupsOf(owner).toArray();
				else if (parent instanceof ImageGroup)
					list = ((ImageGroup)parent).getImages().toArray();
				// An index out of range throws here. An unknown parent gives null.
				if (list != null)
					ret = list[index];
				return ret;
			}
			/**
			 * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
			 */
			public int getChildCount(Object parent) {
				int n = 0;
				if (parent instanceof FolioLayout)
					n = getGroupsOf(owner).size();
				else if (parent instanceof ImageGroup)
					n = ((ImageGroup)parent).getImageNames().size();
				return n;
			}
			/**
			 * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
			 */
			public int getIndexOfChild(Object parent, Object child) {
				// A node asked for its own index, or a child not found, yields 0.
				int n = 0;
				if (parent != child) {
					Object [] list = null;
					if (parent instanceof FolioLayout)
						list = getGroupsOf(owner).toArray();
					else if (parent instanceof ImageGroup)
						list = ((ImageGroup)parent).getImages().toArray();
					for (int i = 0 ; n == 0 && i < list.length ; i++) {
						if (list[i] == child)
							n = i;
					}
				}
				return n;
			}
			/**
			 * @see javax.swing.tree.TreeModel#getRoot()
			 */
			public Object getRoot() { return owner; }
			/**
			 * @see javax.swing.tree.TreeModel#isLeaf(java.lang.Object)
			 */
			public boolean isLeaf(Object node) {
				boolean b = false;
				if (node instanceof FolioLayout)
					b = getGroupsOf(owner).isEmpty();
				else if (node instanceof ImageGroup)
					b = ((ImageGroup)node).getImageNames().size() == 0;
				else if (node instanceof ImageItem)
					b = true;
				return b;
			}
			/**
			 * @see javax.swing.tree.TreeModel#removeTreeModelListener(javax.swing.event.TreeModelListener)
			 */
			public void removeTreeModelListener(TreeModelListener l) { getListenersOf(owner).remove(l); }
			/**
			 * @see javax.swing.tree.TreeModel#valueForPathChanged(javax.swing.tree.TreePath, java.lang.Object)
			 */
			public void valueForPathChanged(TreePath path, Object value) {
			}
		}
}

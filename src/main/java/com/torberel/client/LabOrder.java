/*
 * Holds one print order for a project and converts it to and from XML. The order's data is kept in
 * several maps: per-image order lines in imageQuantities (image to ImageOrder), image-level
 * service lists, crop-level service lists keyed first by image key and then by crop id plus
 * product code, and image notes. It also keeps the drop-ship recipients and an optional master
 * paper type. loadFromDocument rebuilds this state from a saved order file, checking each entry
 * against the current lab, and then rewrites the file from buildOrderDocument. Mutators that
 * change quantities or services call refreshOrder, which saves the whole order through the
 * project, unless a notify flag turns that off. buildSubmissionDocumentFor produces the fuller
 * document sent to the lab, and can also write a separate customer file through
 * writeSubmissionFile.
 */
package com.torberel.client;

import com.torberel.client.album.flush.TemplateFiles;
import com.torberel.client.registration.Registration;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ConnectionChecker;
import com.torberel.utils.CropMask;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.Lab;
import com.torberel.utils.OrderContext;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.order.OrderOption;
import com.torberel.utils.order.OrderService;
import com.torberel.utils.order.OrderSettings;
import com.torberel.utils.order.ProductRegistry;
import com.torberel.utils.order.OrderResult;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements Comparator only so that an instance can sort image keys by image name in
 * buildSubmissionDocumentFor; the order and its maps are not otherwise ordered.
 */
public class LabOrder implements Comparator {

	//call when a quantity modifies the order
	private void refreshOrder() {
		// Every mutator that reports a change ends up here, so each call saves the entire order;
		// loaders and batch edits use the notify=false variants to avoid a save per step.
		orderContext.saveOrder(this);
	}

	/**
	 * Keeps track of any pieces of the order that can't be processed for any reason.
	 */
	private List warnings = null;

	/**
	 * Creates an empty order. ImageMain.shortVersion must parse as a double or construction fails
	 * with NumberFormatException, and orderNumber keeps its field default of -1.
	 */
	public LabOrder(String orderName, ImageProject projectData) {
		this.orderName = orderName;
		this.orderVersion = Double.parseDouble(ImageMain.shortVersion);
		this.orderContext = projectData;
		this.serviceRegistry = new ProductRegistry(this);
	}

	/**
	 * Same as the two-argument constructor but with a known order number.
	 */
	public LabOrder(int orderNumber, String orderName, ImageProject projectData) {
		this.orderNumber = orderNumber;
		this.orderName = orderName;
		this.orderVersion = Double.parseDouble(ImageMain.shortVersion);
		this.orderContext = projectData;
		this.serviceRegistry = new ProductRegistry(this);
	}

	/**
	 * Loads an order from a saved file. orderContext and serviceRegistry must be assigned before
	 * loadFromDocument runs, because loading looks up the lab and images through the project and
	 * hands products to the registry; loading also rewrites the file.
	 */
	public LabOrder(
						File orderFile,
						ImageProject orderContext) throws Exception {
		this.orderContext = orderContext;
		this.serviceRegistry = new ProductRegistry(this);
		loadFromDocument(XmlUtils.parseXml(orderFile));
	}

	/**
	 * warnings is replaced on every load, so getWarnings reports only the most recent load and
	 * returns null if nothing has been loaded.
	 */
	protected void loadFromDocument(Document document) throws Exception {
		this.warnings = new ArrayList();
		orderName = XmlUtils.getRootElementText(document, ORDER_NAME);
		// A missing order-name element becomes an empty name rather than null, so toString and the
		// written documents never carry null here.
		orderName = orderName==null?"":orderName;	//guard against null
		String nbrText = XmlUtils.getRootElementText(document, ORDER_NUMBER);
		// A missing or empty order number loads as 0; any other non-numeric text throws
		// NumberFormatException and aborts the load.
		orderNumber = (nbrText!=null && !"".equals(nbrText))?Integer.parseInt(nbrText):0;
		String versionText = XmlUtils.getRootElementText(document, ORDER_VERSION);
		// Without an order-version element the version keeps its field default of 2.0, since the
		// file constructor does not set it.
		if (versionText != null) {
			orderVersion = Double.parseDouble(versionText);
		}
		String paperTypeId = XmlUtils.getRootElementText(document, MASTER_PAPER_TYPE_ID);
		// An empty master-paper-type-id, which buildOrderDocument writes when no master paper is
		// set, leaves masterPaperTypeId unchanged (null for a freshly constructed order).
		if (paperTypeId != null && !"".equals(paperTypeId)) {
			masterPaperTypeId = paperTypeId;
		}
		//load drop-ship information
		readDropShipping(document);
		// Recipients are appended to dropShipRecipients, not substituted for it, so loading the
		// same document twice into one order duplicates them.
		String standardFlag = orderContext.getLab().getStandardFlag();
		String proofFlag = orderContext.getLab().getProofFlag();
		// Both lab flags must be present before crops are marked standard or proof from their
		// service text further down.
		boolean hasFlags = (standardFlag != null && proofFlag != null);
		// The lab format decides where crop services go: new-format labs store them per crop and
		// product in cropServices, and older labs store them in imageServices under the image key
		// plus the crop set id.
		boolean newFormat = orderContext.getLab().usesNewFormat();
		//populate map
		NodeList imageSections = document.getElementsByTagName(IMAGE_INFO);
		// Each image-info element gives an image key; its image services and notes are loaded
		// first, then every image-size under it is resolved to a lab size and crop.
		for (int inx = 0; inx < imageSections.getLength(); inx++) {
			Node currentNode = imageSections.item(inx);
			if (currentNode instanceof Element) {
				Element section = (Element)currentNode;
				String imageKey = XmlUtils.getElementText(section, NAME);
				loadImageServices(imageKey, section);
				setImageNotes(imageKey, XmlUtils.getElementText(section, IMAGE_NOTES));
				// getElementsByTagName returns only Element nodes, at any depth below the section,
				// so the cast on each item below cannot fail.
				NodeList sizeItems = section.getElementsByTagName(IMAGE_SIZE);
				for (int jnx = 0; jnx < sizeItems.getLength(); jnx++) {
					Element sizeInfo = (Element)sizeItems.item(jnx);
					boolean shouldSkip = false;
					String width = XmlUtils.getElementText(sizeInfo, "width");
					String height = XmlUtils.getElementText(sizeInfo, "height");
					String labId = XmlUtils.getElementText(sizeInfo, "size-id");
					String descr = XmlUtils.getElementText(sizeInfo, "description");
					// A missing type-of-product counts as 0, an ordinary print; buildOrderDocument
					// writes 1 for packages (OptionalPriceItem sizes), which are resolved
					// differently when their id is no longer a lab size.
					int type = 0;
					String typeString = XmlUtils.getElementText(sizeInfo, TYPE_OF_PRODUCT);
					if (typeString != null) {
						type = Integer.parseInt(typeString);
					}
					OrderContext size = null;
					// With no size-id, the size is found by matching its width and height key
					// against the lab; the temporary OrderContext exists only to compute that key.
					if (labId == null) {
						size = new OrderContext(
												Double.parseDouble(width),
												Double.parseDouble(height));
						size = orderContext.getLab().findSizeByKey(size.getSize());
					} else {
						// With a size-id the lab is searched by id first. For a package that
						// misses, the project's crop sets are tried next, and if none matches the
						// entry is skipped and the user told. Any other product type falls back to
						// matching on width and height.
						size = orderContext.getLab().findSizeById(labId);
						if (size == null) {
							if (type == 1) {
								OrderContext cropSet = orderContext.findCropSet(labId);
								if (cropSet != null) {
									size = cropSet;
								} else {
									//The requested image size has been deleted by the user in the crop panel or otherwise removed.
									shouldSkip = true;
									// A modal information dialog shown during loading; the skipped
									// package is not added to warnings and is dropped from the
									// rewritten file.
									JOptionPane.showMessageDialog(
											null,
											"An order for package " + descr + " has been removed\n" +
											"as a result of the package being deleted.",
											"Order Removed",
											JOptionPane.INFORMATION_MESSAGE);
								}
							} else {
								size = new OrderContext(
														Double.parseDouble(width),
														Double.parseDouble(height));
								size = orderContext.getLab().findSizeByKey(size.getSize());
							}
						}
					}
					if (!shouldSkip) {
						// Crop-only entries are written by appendCropSets with width and height
						// Double 0, which render as "0.0"; for example an entry with width "0.0"
						// and height "0.0" that matched no lab size becomes ZERO_SIZE, so its crop
						// services survive the reload.
						if (size == null && ("0.0".equals(width) && "0.0".equals(height))) {
							size = OrderContext.ZERO_SIZE;
						}
						ImageItem image = orderContext.getImageByKey(imageKey);
						if (size != null) {
							String qtyString = XmlUtils.getElementText(sizeInfo, QTY_ELEMENT);
							// A missing or empty qty element counts as zero, so the entry can
							// still carry services and products without adding a quantity.
							String qtyText = (qtyString == null || "".equals(qtyString))?"0":qtyString;
							String cropSetId = sizeInfo.getAttribute("crop-set-id");
							// Every image-size must carry a numeric crop-set-id attribute;
							// getAttribute gives an empty string when it is absent, and new
							// Long("") throws NumberFormatException, aborting the load.
							CropMask crops = image.findCropById(new Long(cropSetId));
							int quant = Integer.parseInt(qtyText);
							// Only positive quantities with a known crop become order lines, and
							// notify is false so no save happens per line; the whole file is
							// written once at the end.
							if (quant > 0 && crops != null) {
								addQuantityAndNotify(image, crops, size, quant, false);
							}
							if (newFormat && crops != null) {
								// In new format the services are keyed by crop id plus the size's
								// product code; loadCropServices saves the order each time it
								// stores a list.
								loadCropServices(imageKey, cropSetId, size.getProductCode(orderContext), sizeInfo);
							} else {
								if (crops != null) {
									String labCropServices = XmlUtils.getElementText(sizeInfo, LAB_CROP_SERVICES);
									if (labCropServices != null) {
										// Older labs keep crop services in imageServices under the
										// image key followed by the crop set id; for image "A12"
										// and crop 7 the key is "A127", the key getAllCropServices
										// reads back.
										imageServices.put(imageKey + cropSetId, labCropServices);
									}
								}
							}
							if (hasFlags && crops != null) {
								String serviceText = XmlUtils.getElementText(sizeInfo, LAB_CROP_SERVICES);
								// The standard flag is tested first with a substring match, so a
								// service text holding both flags marks the crop as standard only.
								if (serviceText != null && serviceText.indexOf(standardFlag) != -1) {
									crops.setStandardFlag(true);
								} else if (serviceText != null && serviceText.indexOf(proofFlag) != -1) {
									crops.setProofFlag(true);
								}
							}
							if (crops != null) {
								NodeList orderProducts = sizeInfo.getElementsByTagName("order-product");
								// The order-product children of this entry are handed to the
								// product registry together with the resolved crop and size.
								serviceRegistry.addProducts(imageKey, orderProducts, crops, size);
							}
						} else {
							//the labId was found in the file but couldn't be found in the list of available sizes
							System.err.println("A print size that previously existed : \n" + width + "x" + height +
											   (labId == null ? "" : " lab id: " + labId) + "\n" +
											   "is no longer available.");
							// A size that could not be resolved is recorded as, for example,
							// "Spring - IMG_01, 5.0 x 7.0" and the entry is dropped from the
							// rewritten file.
							warnings.add(orderName + " - " + image.getName() + ", " + width + " x " + height);
						}
					}
				}
			}
		}
		// Rewriting right after the load means the saved file keeps only what could be resolved;
		// skipped packages, unavailable sizes and zero-quantity print lines disappear from it.
		orderContext.writeDocument(buildOrderDocument(orderContext), orderContext.getOrderFile(getOrderNumber()));
	}

	/**
	 * Null until a document has been loaded, otherwise the unresolved sizes from the last load.
	 */
	public List getWarnings() {
		return warnings;
	}

	/**
	 * The owning project; it supplies the lab, the images and the file paths, and receives every
	 * save through refreshOrder.
	 */
	private ImageProject orderContext = null;
	/**
	 * -1 marks an order created without a number; a loaded order with no number element gets 0
	 * instead.
	 */
	private int orderNumber = -1;
	/**
	 * Overwritten by every constructor path except a file that lacks an order-version element.
	 */
	private double orderVersion = 2.0;
	/**
	 * Each entry is a HashMap whose keys become child element names when written by
	 * appendDropShipping.
	 */
	protected java.util.ArrayList dropShipRecipients = new java.util.ArrayList();

	/**
	 * Null means no master paper type: refreshServices then does nothing and buildOrderServices
	 * writes no master paper entry.
	 */
	private String masterPaperTypeId = null;

	public String getPaperTypeId() {
		return masterPaperTypeId;
	}

	public void setPaperTypeId(String id) {
		masterPaperTypeId = id;
	}

	private String orderName = null;

	/**
	 * Returns an empty string instead of null while no name has been set.
	 */
	public String toString() {
		return orderName == null?"":orderName;
	}

	public void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}

	public int getOrderNumber() {
		return orderNumber;
	}

	public double getOrderVersion() {
		return orderVersion;
	}

	public String getOrderName() {
		return orderName;
	}

	/**
	 * The map's keys are written as element names and its values as their text, so keys must be
	 * valid XML names.
	 */
	public void addDropShipRecipient(java.util.HashMap map) {
		dropShipRecipients.add(map);
	}

	/**
	 * Replaces the list object itself; the writers tolerate null, but readDropShipping appends to
	 * this list and needs it to be non-null.
	 */
	public void setDropShipRecipients(java.util.ArrayList recipients) {
		dropShipRecipients = recipients;
	}

	/**
	 * Returns the live list, so changes by the caller change the order directly.
	 */
	public java.util.ArrayList getDropShipRecipients() {
		return dropShipRecipients;
	}

	//maps ImageItem -> ImageOrder
	protected Hashtable imageQuantities = new Hashtable();

	/**
	 * Null when the image has never had a quantity set or has been removed.
	 */
	public ImageOrder getImageQuantities(ImageItem image) {
		return (ImageOrder)imageQuantities.get(image);
	}

	/**
	 * The live table, not a copy; removing entries here bypasses the save that removeImage
	 * performs.
	 */
	public Hashtable getImageQuantityMap() {
		return imageQuantities;
	}

	//this can return either a hashtable of OrderContext to counts
	//or optional price items to counts
	public Hashtable getSizeTotals(boolean includePackages) {
		// For each lab print size the quantities of all images are summed, and sizes with a
		// positive total are recorded. With includePackages a package is replaced by its component
		// sizes, each multiplied by the package total: a package of two 5x7 and four wallets
		// ordered 3 times adds 6 to 5x7 and 12 to wallet. When two packages share a component, the
		// second adds to the first's count.
		Hashtable sizeTotals = new Hashtable();
		java.util.ArrayList allSizes = orderContext.getLab().getPrintSizes();
		for (OrderContext size : (java.util.ArrayList<OrderContext>)allSizes) {
			int total = 0;
			Iterator orderLines = imageQuantities.values().iterator();
			while (orderLines.hasNext()) {
				ImageOrder ordered = (ImageOrder)orderLines.next();
				if (ordered != null) {
					total += ordered.getQuantityForSize(size);
				}
			}

			if (total > 0) {
				// Without includePackages, or for an ordinary size, the size itself is the key
				// with its plain total.
				if (includePackages && size instanceof OptionalPriceItem) {
					OptionalPriceItem packageItem = (OptionalPriceItem)size;
					HashMap packageMap = packageItem.getSizeMap();
					Iterator packageSizes = packageMap.keySet().iterator();
					while (packageSizes.hasNext()) {
						OrderContext packageSize = (OrderContext)packageSizes.next();
						//add the package's count for this size to an existing entry or create a new one
						Integer packageSizeCount = (Integer)packageMap.get(packageSize);
						if (sizeTotals.containsKey(packageSize)) {
							sizeTotals.put(packageSize, new Integer(packageSizeCount.intValue() * total + ((Integer)sizeTotals.get(packageSize)).intValue()));
						} else {
							sizeTotals.put(packageSize, new Integer(packageSizeCount.intValue() * total));
						}
					}
				} else {
					sizeTotals.put(size, new Integer(total));
				}
			}
		}
		return sizeTotals;
	}

	//counts the total number of images in the order
	public int getTotalImages() {
		// Sums each image's total weight as computed by ImageOrder, which is quantity based;
		// countSelectedImages is the method that counts images.
		int total = 0;
		Iterator orderLines = imageQuantities.values().iterator();
		while (orderLines.hasNext()) {
			ImageOrder ordered = (ImageOrder)orderLines.next();
			if (ordered != null) {
				total += ordered.getTotalWeight();
			}
		}
		return total;
	}

	/**
	 * True when the crop has a positive quantity in at least one size for this image.
	 */
	public boolean hasCrop(ImageItem image, CropMask crop) {
		ImageOrder lines = (ImageOrder)imageQuantities.get(image);
		if (lines != null) {
			int quantity = lines.getQuantityForCrop(crop);
			if (quantity > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans every image's lines; the first image with a positive quantity for the size ends the
	 * search.
	 */
	public boolean containsSize(OrderContext size) {
		Iterator iter = imageQuantities.values().iterator();
		while (iter.hasNext()) {
			ImageOrder lines = (ImageOrder)iter.next();
			if (lines != null && lines.getQuantityForSize(size) > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gathers the data object of every image line that has at least one positive quantity; order
	 * follows the Hashtable and is not defined.
	 */
	public ArrayList getSelectedImagesWithCrops() {
		ArrayList images = new ArrayList();
		Iterator iter = imageQuantities.values().iterator();
		while (iter.hasNext()) {
			ImageOrder lines = (ImageOrder)iter.next();
			if (lines != null && lines.hasPositiveQuantity()) {
				images.add(lines.getData());
			}
		}
		return images;
	}

	public void addQuantity(ImageItem image, CropMask crop, OrderContext size, int quantity) {
		addQuantityAndNotify(image, crop, size, quantity, true);
	}

	/**
	 * An ImageOrder is created and kept for the image even when the quantity set is zero. The save
	 * happens only if setQuantity reports a change and notify is true.
	 */
	public void addQuantityAndNotify(ImageItem image, CropMask crop, OrderContext size, int quantity, boolean notify) {
		ImageOrder lines = (ImageOrder)imageQuantities.get(image);
		if (lines == null) {
				lines = new ImageOrder(image);
				imageQuantities.put(image, lines);
		}
		if (lines.setQuantity(crop, size, quantity) && notify) {
			refreshOrder();
		}
	}

	public void removeImage(ImageItem image) {
		// Saves only when the image actually had lines, so removing an unknown image has no side
		// effects.
		Object lines = imageQuantities.remove(image);
		if (lines != null) {
			refreshOrder();
		}
	}

	/**
	 * This method returns currently entered order quantities.
	 */
	public int getImageSizeQuantity(ImageItem image, OrderContext size) {
		// Zero when the image has no lines, otherwise that image's total for the size across all
		// its crops as computed by ImageOrder.
		ImageOrder lines = (ImageOrder)imageQuantities.get(image);
		if (lines == null) {
			return 0;
		} else {
			return lines.getQuantityForSize(size);
		}
	}

	/**
	 * Zero when the image has no lines, otherwise the quantity stored for this exact crop and size
	 * pair.
	 */
	public int getCropSizeQuantity(ImageItem image, CropMask crop, OrderContext size) {
		ImageOrder lines = (ImageOrder)imageQuantities.get(image);
		if (lines == null) {
			return 0;
		} else {
			return lines.getQuantity(crop, size);
		}
	}

	public boolean hasOrderedSizes(ImageItem image) {
		ImageOrder lines = (ImageOrder)imageQuantities.get(image);
		if (lines == null) {
			return false;
		} else {
			return lines.hasPositiveQuantity();
		}
	}

	public int getCropQuantity(ImageItem image, CropMask crop) {
		ImageOrder lines = (ImageOrder)imageQuantities.get(image);
		if (lines == null) {
			return 0;
		} else {
			return lines.getQuantityForCrop(crop);
		}
	}

	/**
	 * Returns a new empty list, not null, when the image has no lines, so callers can iterate
	 * without a check.
	 */
	public java.util.ArrayList getQuantitiesForCrop(ImageItem image, CropMask crop) {
		ImageOrder lines = (ImageOrder)imageQuantities.get(image);
		return (lines == null)?new java.util.ArrayList():lines.getQuantitiesForCrop(crop);
	}

	//If a crop has been ordered in association with any size return it
	public boolean hasCropQuantity(ImageItem image, CropMask crop) {
		if (getCropQuantity(image, crop) > 0) {
			return true;
		} else {
			return false;
		}
	}

	//counts the number of images selected in image manager for this order
	public int countSelectedImages() {
		// Counts images whose lines hold at least one positive quantity; images whose lines are
		// all zero are not counted.
		int total = 0;
		Iterator itr = imageQuantities.values().iterator();
		while (itr.hasNext()) {
			ImageOrder lines = (ImageOrder)itr.next();
			if (lines != null) {
				if (lines.hasPositiveQuantity()) {
					total++;
				}
			}
		}
		return total;
	}

	/**
	 * Forces a save even when nothing changed.
	 */
	public void save() {
		refreshOrder();
	}

	//removes all order configuration associated with the given crop
	public boolean removeCrop(ImageItem image, CropMask crop) {
		// Returns true and saves only when removeAllForCrop reports that it removed something.
		ImageOrder orderLines = (ImageOrder)imageQuantities.get(image);
		if (orderLines != null) {
			if (orderLines.removeAllForCrop(crop)) {
				refreshOrder();
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Created in each constructor with a reference to this order; it stores order-product data and
	 * writes it back into size elements.
	 */
	private ProductRegistry serviceRegistry = null;
	//image key -> service ids
	private Map imageServices = new HashMap();
	//image key -> (crop id + size id -> service ids)
	private Map cropServices = new HashMap();
	/**
	 * Image key to free-text notes; an absent key reads as an empty string through getImageNotes.
	 */
	private HashMap imageNotes = new HashMap();

	//filename where order is stored
	public final static String ORDER_FILE_NAME = "order.xml";
	public final static String WORK_ORDER_FILE_NAME = "WorkOrder.txt";

	public final static String IMAGE_INFO = "image-info";
	public final static String NAME = "name";
	public final static String IMAGE_SIZES = "image-sizes";
	public final static String IMAGE_SIZE = "image-size";
	public final static String CROP_SET_LIST = "crop-set-list";
	public final static String LAB_IMAGE_SERVICES = "lab-image-services";
	public final static String LAB_ORDER_SERVICES = "lab-order-services";
	public final static String NUMBER_ORDER_FILES = "number-order-files";
	public final static String IN_ORDER = "in-order";
	public final static String ORDER_VERSION = "order-version";
	public final static String ORDER_TIME_STAMP = "order-time-stamp";
	//separator between service ids in encoded service lists
	public final static String SEPARATOR = "--";

	/**
	 * Written into every submission document as order-file-version.
	 */
	public final static String ORDER_FILE_VERSION_NUMBER = "2.4";
	public final static String ORDER_FILE_VERSION = "order-file-version";
	public final static String LAB_CROP_SERVICES = "lab-crop-services";
	public final static String QTY_ELEMENT = "qty";
	public final static String IMAGE_EVENTS = "image-events";
	public final static String EVENT = "event";
	public final static String TYPE_OF_PRODUCT = "type-of-product";
	//types of crop level services, standard and proofs
	public final static int TYPE_STANDARD_FLAG = 0;
	public final static int TYPE_PROOF_FLAG = 1;
	public final static String STANDARD = "standard";
	public final static String PROOFS = "proofs";
	public final static String STOREFRONT = "storefront";

	//local constants for the manually parsed lab prints order files
	public final static String LAB_PRINTS_ORDER = "lab-prints-order";
	public final static String ORDER_NUMBER = "order-number";
	private final static String ORDER_NAME = "order-name";
	public final static String TOTAL_IMAGES = "total-images";
	public final static String SIZE_TOTALS = "size-totals";
	public final static String TOTAL = "total";
	public final static String SIZE = "size";
	/**
	 * Alias so size totals use the same "qty" element name as image sizes.
	 */
	public final static String QTY_FIELD = QTY_ELEMENT;

	public final static String ACCOUNT_NUMBER = "account-number";
	public final static String NOTES = "notes";
	public final static String EMAIL_ADDRESS = "email-address";
	public final static String STUDIO_NAME = "studio-name";
	public final static String STUDIO_CONTACT_NAME = "studio-contact-name";
	public final static String ORDER_ID = "order-id";
	public final static String PHONE_NUMBER = "phone-number";
	public final static String PROJECT_NAME = "project-name";
	public final static String UID = "uid";
	public final static String LP_VERSION = "lp-version";
	public final static String IMAGE_NOTES = "image-notes";

	public final static String MASTER_PAPER_TYPE_ID = "master-paper-type-id";
	public final static String IMAGE_PRODUCTS = "image-products";
	public final static String IMAGE_SERVICE = "image-service";
	public final static String CROP_SERVICE = "crop-service";
	public final static String ORDER_LEVEL_ONLY = "order-level-only";
	public final static String WORKING_WITH_LOW_RES = "working-with-low-res";

	//drop ship block of the submission header
	public final static String DROP_SHIP = "drop-ship";
	public final static String DROP_SHIP_NAME = "drop-ship-name";
	public final static String DROP_SHIP_ADDRESS_1 = "drop-ship-address-1";
	public final static String DROP_SHIP_ADDRESS_2 = "drop-ship-address-2";
	public final static String DROP_SHIP_CITY = "drop-ship-city";
	public final static String DROP_SHIP_STATE = "drop-ship-state";
	public final static String DROP_SHIP_ZIP = "drop-ship-zip";
	public final static String DROP_SHIP_SERVICE = "drop-ship-service";
	public final static String DROP_SHIP_FILE = "drop-ship-file";

	public final static String ORDER_TYPE = "order-type";
	public final static String COLOR_CORRECT_INSTRUCTIONS = "color-correct-instructions";
	public final static String REMAKE_REASON = "remake-reason";
	public final static String REMAKE_ORIGINAL_ORDER_NUMBER = "remake-original-order-number";

	public final static String BILLING_NAME = "billing-name";
	public final static String BILLING_ADDRESS_LINE_1 = "billing-address-line-1";
	public final static String BILLING_ADDRESS_LINE_2 = "billing-address-line-2";
	public final static String BILLING_CITY = "billing-city";
	public final static String BILLING_STATE = "billing-state";
	public final static String BILLING_POSTAL_CODE = "billing-postal-code";
	public final static String BILLING_COUNTRY = "billing-country";
	public final static String BILLING_PHONE = "billing-phone";
	public final static String BILLING_CREDIT_CARD_NAME = "billing-credit-card-name";
	public final static String BILLING_CREDIT_CARD_NUMBER = "billing-credit-card-number";
	public final static String BILLING_CREDIT_CARD_EXPIRATION_MONTH = "billing-credit-card-expiration-month";
	public final static String BILLING_CREDIT_CARD_EXPIRATION_YEAR = "billing-credit-card-expiration-year";
	public final static String BILLING_CREDIT_CARD_CVV2 = "billing-credit-card-cvv2";

	public final static String SHIPPING_FIRST_NAME = "shipping-first-name";
	public final static String SHIPPING_LAST_NAME = "shipping-last-name";
	public final static String SHIPPING_ADDRESS_1 = "shipping-address-1";
	public final static String SHIPPING_ADDRESS_2 = "shipping-address-2";
	public final static String SHIPPING_CITY = "shipping-city";
	public final static String SHIPPING_STATE = "shipping-state";
	public final static String SHIPPING_ZIP = "shipping-zip";
	public final static String SHIPPING_PHONE = "shipping-phone";
	public final static String SHIPPING_EMAIL = "shipping-email";

	//drop shipping recipients stored with the order
	public final static String DROP_SHIPPING_INFO = "drop-shipping-info";
	public final static String DROP_SHIPPING_RECIPIENT = "drop-shipping-recipient";
	public final static String DROP_SHIP_TYPE = "drop-ship-type";
	public final static String DROP_SHIP_FIRST_NAME = "drop-ship-first-name";
	public final static String DROP_SHIP_LAST_NAME = "drop-ship-last-name";
	/**
	 * Several recipient constants share strings with the DROP_SHIP_* header constants above, such
	 * as "drop-ship-address-1", so both name the same element.
	 */
	public final static String DROP_SHIP_ADDRESS_LINE_1 = "drop-ship-address-1";
	public final static String DROP_SHIP_ADDRESS_LINE_2 = "drop-ship-address-2";
	public final static String DROP_SHIP_RECIPIENT_CITY = "drop-ship-city";
	public final static String DROP_SHIP_RECIPIENT_STATE = "drop-ship-state";
	public final static String DROP_SHIP_RECIPIENT_ZIP = "drop-ship-zip";
	public final static String DROP_SHIP_PHONE = "drop-ship-phone";
	public final static String DROP_SHIP_EMAIL = "drop-ship-email";


	public ProductRegistry getServiceRegistry() {
		return serviceRegistry;
	}

	/**
	 * Only a present lab-image-services element is stored; when it is absent, any earlier entry
	 * for the key stays.
	 */
	private void loadImageServices(String imageKey, Element section) {
		String orderServices = XmlUtils.getElementText(section, LAB_IMAGE_SERVICES);
		if (orderServices != null) {
			imageServices.put(imageKey, orderServices);
		}
	}

	/**
	 * The store key is the crop id followed by the product code, so crop "12" and product "P3"
	 * give "12P3". An existing list for that key is replaced and the order is saved; a missing
	 * lab-crop-services element changes nothing.
	 */
	public void loadCropServices(String imageKey, String cropId, String productCode, Element sizeDetails) {
		String sharedServices = XmlUtils.getElementText(sizeDetails, LAB_CROP_SERVICES);
		if (sharedServices == null) {
			return;
		}
		String id = cropId + productCode;
		HashMap serviceStore = (HashMap)cropServices.get(imageKey);
		if (serviceStore == null) {
			serviceStore = new HashMap();
			cropServices.put(imageKey, serviceStore);
		} else {
			serviceStore.remove(id);
		}
		serviceStore.put(id, sharedServices);
		refreshOrder();
	}

	public void setImageServices(String imageKey, String serviceList) {
		setImageServicesAndNotify(imageKey, serviceList, true);
	}

	/**
	 * A null image key is ignored. A null list just deletes the entry, so after this call
	 * hasImageService is false for the key.
	 */
	public void setImageServicesAndNotify(String imageKey, String serviceList, boolean notify) {
		if (imageKey != null) {
			imageServices.remove(imageKey);
			if (serviceList != null) {
				imageServices.put(imageKey, serviceList);
			}
			if (notify) {
				refreshOrder();
			}
		}
	}

	public void putCropService(String imageKey, String cropId, String productCode, String serviceList) {
		putCropServiceAndNotify(imageKey, cropId, productCode, serviceList, true);
	}

	/**
	 * The old entry for the crop and product key is always removed first. A new list is stored
	 * only when the joined key is non-empty, and a null list is stored as a null value, which
	 * getAllCropServices treats as no services.
	 */
	public void putCropServiceAndNotify(String imageKey, String cropId, String productCode, String serviceList, boolean notify) {
		String id = cropId + productCode;
		HashMap serviceStore = (HashMap)cropServices.get(imageKey);
		if (serviceStore == null) {
			serviceStore = new HashMap();
			cropServices.put(imageKey, serviceStore);
		} else {
			serviceStore.remove(id);
		}
		if (id != null && !"".equals(id)) {
			serviceStore.put(id, serviceList);
		}
		if (notify) {
			refreshOrder();
		}
	}

	/**
	 * Uses the size id as the product code, which matches entries stored with putCropService when
	 * the size id was the product code passed. Returns the removed list or null, saving only on an
	 * actual removal.
	 */
	public String removeCropService(String imageKey, String cropId, OrderContext size) {
		HashMap serviceStore = (HashMap)cropServices.get(imageKey);
		if (serviceStore != null) {
			Object removed = serviceStore.remove(cropId + size.getId());
			if (removed != null) {
				refreshOrder();
			}
			return (String)removed;
		} else {
			return null;
		}
	}

	/**
	 * Same as removeCropService but takes the product code directly and lets the caller suppress
	 * the save.
	 */
	public String removeCropServiceById(String imageKey, String cropId, String productCode, boolean notify) {
		HashMap serviceStore = (HashMap)cropServices.get(imageKey);
		if (serviceStore != null) {
			Object removed = serviceStore.remove(cropId + productCode);
			if (removed != null && notify) {
				refreshOrder();
			}
			return (String)removed;
		} else {
			return null;
		}
	}

	/**
	 * Matching is by substring on the combined keys, so "12" removes "12P3" but also "112P3". Keys
	 * are gathered first and removed afterwards, because removing from a HashMap while iterating
	 * its key set throws ConcurrentModificationException.
	 */
	public void removeCropServicesContaining(String imageKey, String substring) {
		HashMap serviceStore = (HashMap)cropServices.get(imageKey);
		if (serviceStore == null) {
			return;
		}
		java.util.ArrayList deleteIds = new java.util.ArrayList();
		Iterator iter = serviceStore.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next().toString();
			if (key.indexOf(substring) != -1) {
				deleteIds.add(key);
			}
		}
		iter = deleteIds.iterator();
		while (iter.hasNext()) {
			serviceStore.remove(iter.next());
		}
		if (deleteIds.size() > 0) {
			refreshOrder();
		}
	}

	/**
	 * Joins every stored list whose key contains containsKey, separated by SEPARATOR; with "7P1"
	 * to "a" and "7P2" to "b", containsKey "7" gives "a--b" or "b--a", since HashMap order is not
	 * defined. An unknown image or no match gives "".
	 */
	public String getCropServiceText(String imageKey, String containsKey) {
		HashMap serviceStore = (HashMap)cropServices.get(imageKey);
		if (serviceStore == null) {
			serviceStore = new HashMap();
		}
		StringBuffer serviceIds = new StringBuffer();
		Iterator entries = serviceStore.entrySet().iterator();
		int inx = 0;
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry)entries.next();
			if (entry.getKey().toString().indexOf(containsKey) != -1) {
				if (inx != 0) {
					serviceIds.append(SEPARATOR);
				}
				serviceIds.append(entry.getValue());
				inx++;
			}
		}
		return serviceIds.toString();
	}

	/**
	 * Matches against the keys (crop id plus product code), not against the stored service lists.
	 */
	public boolean hasCropServiceMatching(String imageKey, String matchService) {
		HashMap serviceStore = (HashMap)cropServices.get(imageKey);
		if (serviceStore == null) {
			return false;
		} else {
			Iterator iter = serviceStore.keySet().iterator();
			while (iter.hasNext()) {
				String id = (String)iter.next();
				if (id.indexOf(matchService) != -1) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Null when the image has no crop services or nothing is stored under this crop and product
	 * pair.
	 */
	public String getCropService(String imageKey, String cropId, String productCode) {
		String id = cropId + productCode;
		HashMap serviceStore = (HashMap)cropServices.get(imageKey);
		if (serviceStore == null) {
			return null;
		} else {
			return (String)serviceStore.get(id);
		}
	}

	/**
	 * The live two-level map; refreshServices replaces its inner maps in place.
	 */
	public Map getCropServices() {
		return cropServices;
	}

	/**
	 * Combines the crop-level list for this crop and product with the older-style entry stored in
	 * imageServices under the image key plus crop id. With "a--b" and "c" the result is "a--b--c";
	 * either part alone is returned as is, and "" when both are missing or empty.
	 */
	public String getAllCropServices(String imageKey, String cropId, String productCode) {
		StringBuffer sharedServices = new StringBuffer();
		if (productCode != null && cropId != null) {
			HashMap serviceStore = (HashMap)cropServices.get(imageKey);
			if (serviceStore != null) {
				if (serviceStore.containsKey(cropId + productCode)) {
					String cropService = (String)serviceStore.get(cropId + productCode);
					if (cropService != null && !"".equals(cropService)) {
						sharedServices.append(cropService);
					}
				}
			}
		}
		String imageService = getImageService(imageKey + cropId);
		if (imageService != null) {
			if (imageService != null && !imageService.equals("")) {
				if (!"".equals(sharedServices.toString())) {
					sharedServices.append(SEPARATOR);
				}
				sharedServices.append(imageService);
			}
		}
		return sharedServices.toString();
	}

	public void removeImageService(String imageKey) {
		if (imageKey != null) {
			imageServices.remove(imageKey);
			refreshOrder();
		}
	}

	public boolean hasImageService(String imageKey) {
		return imageServices.containsKey(imageKey);
	}

	public String getImageService(String imageKey) {
		return (String)imageServices.get(imageKey);
	}

	/**
	 * Looks each id up by option id first and then by name; ids that match neither stay in the map
	 * with a null value, which buildServiceElements skips. Duplicate ids collapse, and the HashMap
	 * loses the string's order.
	 */
	public Map getServiceMap(String orderServices, Lab lab) {
		Map serviceMap = new HashMap();
		if (orderServices == null) {
			return serviceMap;
		}
		java.util.ArrayList serviceIds = ConnectionChecker.split(orderServices, SEPARATOR);
		Iterator itr = serviceIds.iterator();
		while (itr.hasNext()) {
			String serviceId = (String)itr.next();
			OrderOption service = lab.findOptionById(serviceId);
			if (service == null) {
				service = lab.findOptionByName(serviceId);
			}
			serviceMap.put(serviceId, service);
		}
		return serviceMap;
	}

	/**
	 * Same as getServiceMap but tries the name before the id, and returns an empty map for an
	 * empty string. The result is a HashMap, so iteration does not follow the order of the string.
	 */
	public Map getServiceMapOrdered(String orderServices, Lab lab) {
		Map servicesMap = new HashMap();
		if (orderServices != null && !"".equals(orderServices)) {
			java.util.ArrayList serviceIds = ConnectionChecker.split(orderServices, SEPARATOR);
			Iterator serviceIdItr = serviceIds.iterator();
			while (serviceIdItr.hasNext()) {
				String serviceId = (String)serviceIdItr.next();
				OrderOption service = lab.findOptionByName(serviceId);
				if (service == null) {
					service = lab.findOptionById(serviceId);
				}
				servicesMap.put(serviceId, service);
			}
		}
		return servicesMap;
	}

	public String getImageNotes(String imageKey) {
		String imageNotes = (String)this.imageNotes.get(imageKey);
		// Never returns null; callers test for "" to decide whether to write notes.
		return imageNotes == null?"":imageNotes;
	}

	/**
	 * Null removes the notes, while an empty string is stored and reads back as "".
	 */
	public void setImageNotes(String imageKey, String imageNotes) {
		if (imageNotes == null) {
			this.imageNotes.remove(imageKey);
		} else {
			this.imageNotes.put(imageKey, imageNotes);
		}
	}

	//call this after a master paper type change so that
	//paper type is synced up with print level and crop level services
	public void refreshServices() {
		if (masterPaperTypeId == null) {
			return;
		}
		// Uses the application's current lab, not the lab held by orderContext.
		Lab lab = ImageMain.instance.getCurrentLab();

		//get the selected master paper option as an OrderOption
		OrderOption masterPaperOption = lab.findOptionByName(masterPaperTypeId);

		//get all the items associated with this master paper option
		java.util.ArrayList exclusiveById = masterPaperOption.getExclusiveIds();
		// Despite the name, these are the non-paper options the master paper excludes, and they
		// are stripped from crop services below.
		java.util.ArrayList unaffectedItems = new java.util.ArrayList();
		//exclusive items that are not paper types are removed from the crop services below
		for (Object item : exclusiveById) {
			String itemId = (String)item;
			OrderOption option = lab.findOptionByName(itemId);
			if (!option.isPaperType()) {
				unaffectedItems.add(option);
			}
		}

		//iterate through all crop entries and remove all existing paper types,
		//other than the master paper type
		Iterator keyToItrItr = cropServices.entrySet().iterator();
		while (keyToItrItr.hasNext()) {
			Map.Entry keyToItr = (Map.Entry)keyToItrItr.next();
			HashMap newServices = new HashMap();
			Iterator itr = ((Map)keyToItr.getValue()).entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry)itr.next();
				Map serviceMap = getServiceMapOrdered((String)entry.getValue(), lab);
				java.util.ArrayList remainingOptions = new java.util.ArrayList();
				Iterator optionItr = serviceMap.values().iterator();
				while (optionItr.hasNext()) {
					OrderOption currentOption = (OrderOption)optionItr.next();
					// && binds before ||, so an option is dropped when it is a paper type other
					// than the master, or when it is one of the excluded non-paper options; with
					// master "matte", both "gloss" and an excluded option go, while "matte" stays.
					if (currentOption.isPaperType() && !currentOption.getOptionId().equals(masterPaperTypeId) || unaffectedItems.contains(currentOption)) {
						continue;
					}
					remainingOptions.add(currentOption);
				}
				// joinServiceNames returns null for an empty list, so crop and product entries
				// left with no services are dropped from the new map.
				String newServiceIds = joinServiceNames(remainingOptions);
				if (newServiceIds != null) {
					newServices.put(entry.getKey(), newServiceIds);
				}
			}
			// setValue on an entry during iteration is not a structural change, so the iterator
			// stays valid. refreshServices does not call refreshOrder, so the caller has to save
			// afterwards.
			keyToItr.setValue(newServices);	//switch the map over
		}
	}

	/**
	 * Takes an array of OrderOption, and returns an
	 * encoded string of the array elements that is
	 * compatible with the decoding methods provided above.
	 */
	public String joinServiceNames(java.util.ArrayList services) {
		// A null list gives "", an empty list gives null, and otherwise option ids are joined with
		// SEPARATOR, so two options "p1" and "p2" give "p1--p2".
		if (services == null) {
			return "";
		}
		StringBuffer orderServices = null;
		Iterator serviceItr = services.iterator();
		while (serviceItr.hasNext()) {
			if (orderServices == null) {
				orderServices = new StringBuffer();
			} else {
				orderServices.append(SEPARATOR);
			}
			OrderOption service = (OrderOption)serviceItr.next();
			orderServices.append(service.getOptionId());
		}
		if (orderServices == null) {
			return null;
		}
		return orderServices.toString();
	}

	/**
	 * This method builds a DOM document
	 * describing the order
	 */

	public Document buildOrderDocument(ImageProject project) throws ParserConfigurationException {
		// Builds the saved form of the order that loadFromDocument reads back: a header, the
		// drop-ship recipients, then one image-info section for each image that has print orders
		// or is selected.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement(LAB_PRINTS_ORDER);
		root.appendChild(XmlUtils.createElementNode(document, ORDER_NUMBER, String.valueOf(orderNumber)));
		root.appendChild(XmlUtils.createElementNode(document, ORDER_VERSION, String.valueOf(orderVersion)));
		root.appendChild(XmlUtils.createElementNode(document, ORDER_NAME, orderName));
		root.appendChild(XmlUtils.createElementNode(document, MASTER_PAPER_TYPE_ID, masterPaperTypeId == null?"":masterPaperTypeId));
		document.appendChild(root);
		appendDropShipping(document, root);
		Iterator imageKeys = project.getImageKeys().iterator();
		while (imageKeys.hasNext()) {
			String imageKey = (String)imageKeys.next();
			ImageItem image = project.getImageByKey(imageKey);
			boolean selectedForSlide = image.isSelected();
			boolean hasPrintOrders = hasOrderedSizes(image);
			if (!(hasPrintOrders || selectedForSlide)) {
				continue;
			}
			Element imageSection = document.createElement(IMAGE_INFO);
			Element nameElement = document.createElement(NAME);
			imageSection.appendChild(nameElement);
			String appliedServices = getImageService(imageKey);
			// The image services are written as the raw encoded string, the same form
			// loadImageServices stores.
			if (hasImageService(imageKey)) {
				imageSection.appendChild(XmlUtils.createElementNode(document, LAB_IMAGE_SERVICES, appliedServices));
			}
			String imageNotes = getImageNotes(imageKey);
			if (!"".equals(imageNotes)) {
				imageSection.appendChild(XmlUtils.createElementNode(document, IMAGE_NOTES, imageNotes));
			}
			// The name text is added after the services and notes, but the name element was
			// attached first, so it is still the section's first child.
			nameElement.appendChild(document.createTextNode(imageKey));
			//report print orders for this image
			Element imageSizeElement = document.createElement(IMAGE_SIZES);
			imageSection.appendChild(imageSizeElement);
			java.util.ArrayList orderedSizes = new java.util.ArrayList();
			ImageOrder lines = getImageQuantities(image);
			if (lines != null) {
				orderedSizes = lines.getQuantities();
			}
			for (ImageOrder.Qty qty : (java.util.ArrayList<ImageOrder.Qty>)orderedSizes) {
				int productType = 0;
				if (qty.size instanceof OptionalPriceItem) {
					// Packages are marked 1 so that, on reload, a package whose id is no longer a
					// lab size can be matched to a project crop set.
					productType = 1;
				}
				if (qty.quantity > 0) {
					Element sizeElement = document.createElement(IMAGE_SIZE);
					sizeElement.setAttribute("crop-set-id", String.valueOf(qty.crop.getId()));
					
					//determine what kind of product this is
					//a standard print or a package
					sizeElement.appendChild(XmlUtils.createElementNode(document, TYPE_OF_PRODUCT, new Integer(productType)));
					sizeElement.appendChild(XmlUtils.createElementNode(document, "description", qty.size.getDescription()));
					sizeElement.appendChild(XmlUtils.createElementNode(document, "width", new Double(qty.size.getWidth())));
					sizeElement.appendChild(XmlUtils.createElementNode(document, "height", new Double(qty.size.getHeight())));
					sizeElement.appendChild(XmlUtils.createElementNode(document, "size-id", qty.size.getId()));
					sizeElement.appendChild(XmlUtils.createElementNode(document, QTY_ELEMENT, new Integer(qty.quantity)));
					// The combined crop and older-style list is written here, so for older-format
					// labs a reload stores the combined string in imageServices under the image
					// key plus crop set id.
					sizeElement.appendChild(XmlUtils.createElementNode(document, LAB_CROP_SERVICES, getAllCropServices(imageKey, String.valueOf(qty.crop.getId()), qty.size.getId())));
					serviceRegistry.appendProducts(imageKey, qty.crop, qty.size, document, sizeElement);
					imageSizeElement.appendChild(sizeElement);
				}
			}
			// Selected images also get a zero-size entry for each of their crops. Such an image
			// with no print orders is kept only when a crop entry carries services or the image
			// has a service list. Unselected images reach this point only with print orders, so
			// they are always kept.
			boolean matchedService = true;
			if (selectedForSlide) {
				matchedService = appendCropSets(image, document, imageSizeElement, LAB_CROP_SERVICES);
				if (!matchedService && appliedServices != null) {
					matchedService = true;
				}
			}
			if (matchedService || hasPrintOrders) {
				root.appendChild(imageSection);
			}
		}
		return document;
	}


	protected void appendDropShipping(Document document, Element root) {
		// Writes no drop-shipping-info element at all when there are no recipients.
		if (dropShipRecipients == null || dropShipRecipients.size() == 0) {
			return;
		}
		Element dropShipInfo = document.createElement(DROP_SHIPPING_INFO);
		java.util.Iterator itr = dropShipRecipients.iterator();
		while (itr.hasNext()) {
			Element recipientElement = document.createElement(DROP_SHIPPING_RECIPIENT);
			XmlUtils.appendMapAsChildren(document, recipientElement, (java.util.HashMap)itr.next());
			dropShipInfo.appendChild(recipientElement);
		}
		root.appendChild(dropShipInfo);
	}

	protected void readDropShipping(Document document) {
		// Recipients are found anywhere in the document, and only fields with non-empty text are
		// put into the map.
		NodeList elements = document.getElementsByTagName(DROP_SHIPPING_RECIPIENT);
		for (int inx = 0; inx < elements.getLength(); inx++) {
			Node current = elements.item(inx);
			if (current instanceof Element) {
				java.util.HashMap recipient = new java.util.HashMap();
				Element recipientElement = (Element)current;

				// A map rebuilt here holds only the drop-ship-* keys read below, and not the
				// shipping-* keys that writeSubmissionFile looks up.
				String dropShipType = XmlUtils.getElementText(recipientElement, DROP_SHIP_TYPE);
				if (dropShipType != null && !"".equals(dropShipType)) {
					recipient.put(DROP_SHIP_TYPE, dropShipType);
				}

				String dropShipFirstName = XmlUtils.getElementText(recipientElement, DROP_SHIP_FIRST_NAME);
				if (dropShipFirstName != null && !"".equals(dropShipFirstName)) {
					recipient.put(DROP_SHIP_FIRST_NAME, dropShipFirstName);
				}

				String dropShipLastName = XmlUtils.getElementText(recipientElement, DROP_SHIP_LAST_NAME);
				if (dropShipLastName != null && !"".equals(dropShipLastName)) {
					recipient.put(DROP_SHIP_LAST_NAME, dropShipLastName);
				}

				String dropShipAddress1 = XmlUtils.getElementText(recipientElement, DROP_SHIP_ADDRESS_LINE_1);
				if (dropShipAddress1 != null && !"".equals(dropShipAddress1)) {
					recipient.put(DROP_SHIP_ADDRESS_LINE_1, dropShipAddress1);
				}

				String dropShipAddress2 = XmlUtils.getElementText(recipientElement, DROP_SHIP_ADDRESS_LINE_2);
				if (dropShipAddress2 != null && !"".equals(dropShipAddress2)) {
					recipient.put(DROP_SHIP_ADDRESS_LINE_2, dropShipAddress2);
				}

				String dropShipCity = XmlUtils.getElementText(recipientElement, DROP_SHIP_RECIPIENT_CITY);
				if (dropShipCity != null && !"".equals(dropShipCity)) {
					recipient.put(DROP_SHIP_RECIPIENT_CITY, dropShipCity);
				}

				String dropShipState = XmlUtils.getElementText(recipientElement, DROP_SHIP_RECIPIENT_STATE);
				if (dropShipState != null && !"".equals(dropShipState)) {
					recipient.put(DROP_SHIP_RECIPIENT_STATE, dropShipState);
				}

				String dropShipZip = XmlUtils.getElementText(recipientElement, DROP_SHIP_RECIPIENT_ZIP);
				if (dropShipZip != null && !"".equals(dropShipZip)) {
					recipient.put(DROP_SHIP_RECIPIENT_ZIP, dropShipZip);
				}

				String dropShipPhone = XmlUtils.getElementText(recipientElement, DROP_SHIP_PHONE);
				if (dropShipPhone != null && !"".equals(dropShipPhone)) {
					recipient.put(DROP_SHIP_PHONE, dropShipPhone);
				}

				String dropShipEmail = XmlUtils.getElementText(recipientElement, DROP_SHIP_EMAIL);
				if (dropShipEmail != null && !"".equals(dropShipEmail)) {
					recipient.put(DROP_SHIP_EMAIL, dropShipEmail);
				}

				dropShipRecipients.add(recipient);
			}
		}
	}

	private boolean appendCropSets(ImageItem image, Document document, Element imageSizeElement, String servicesElementId) {
		// Every crop returned by getCropsFor gets a zero entry, with width and height 0.0 and qty
		// 0, which loadFromDocument maps to ZERO_SIZE.
		java.util.ArrayList allCrops = image.getCropsFor(this, 5);
		boolean matchedService = false;
		Iterator itr = allCrops.iterator();
		while (itr.hasNext()) {
			CropMask crop = (CropMask)itr.next();
			Element sizeElement = document.createElement(IMAGE_SIZE);
			sizeElement.setAttribute("crop-set-id", new Long(crop.getId()).toString());
			sizeElement.appendChild(XmlUtils.createElementNode(document, "width", new Double(0)));
			sizeElement.appendChild(XmlUtils.createElementNode(document, "height", new Double(0)));
			sizeElement.appendChild(XmlUtils.createElementNode(document, QTY_ELEMENT, new Integer(0)));
			// Crop-only services are looked up with the ZERO_SIZE id as the product code, so they
			// are separate from the services of any real size.
			String services = getAllCropServices(image.getKey(), String.valueOf(crop.getId()), OrderContext.ZERO_SIZE.getId());
			if (services != null && !"".equals(services)) {
				matchedService = true;
			}
			sizeElement.appendChild(XmlUtils.createElementNode(document, servicesElementId, services));
			imageSizeElement.appendChild(sizeElement);
		}
		// True when at least one crop has a non-empty service list.
		return matchedService;
	}

	/**
	 * Satisfies java.util.Comparator definition
	 * for use by java.util.Collections.sort
	 */
	public int compare(Object objectA, Object objectB) {
		// Keys are compared by the names of their images, so "b.jpg" named "Apple" sorts before
		// "a.jpg" named "Zebra"; every key must belong to an image in the project.
		ImageItem imageA = orderContext.getImageByKey(objectA.toString());
		ImageItem imageB = orderContext.getImageByKey(objectB.toString());
		return imageA.getName().compareTo(imageB.getName());
	}

	public Document buildSubmissionDocument(ImageProject project,
		  OrderSettings form,
		  String orderType) throws ParserConfigurationException, IOException, Exception {
		// Submits every image key in the project, in the project's order until the sort step
		// below.
		return buildSubmissionDocumentFor( project, form, project.getImageKeys(), orderType );
	}

	public Document buildSubmissionDocumentFor(ImageProject project, OrderSettings form, Collection keyList, String orderType)
		  throws ParserConfigurationException, IOException, Exception {
		// Builds the lab submission: a header with ids, version, time stamp, project, photographer
		// id and job type, then one image-info section for each image with print orders or a
		// selection, with sizes, crops, services, events and templates.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement(LAB_PRINTS_ORDER);
		root.appendChild(XmlUtils.createElementNode(document, ORDER_NUMBER, String.valueOf(orderNumber)));
		root.appendChild(XmlUtils.createElementNode(document, ORDER_NAME, orderName));
		root.appendChild(XmlUtils.createElementNode(document, ORDER_FILE_VERSION, ORDER_FILE_VERSION_NUMBER));
		root.appendChild(XmlUtils.createElementNode(document, ORDER_TIME_STAMP, String.valueOf(System.currentTimeMillis())));

		//append project name and uid
		root.appendChild(XmlUtils.createElementNode(document, PROJECT_NAME, FileUtils.sanitizeName(project.getProjectName())));
		root.appendChild(XmlUtils.createElementNode(document, UID, Registration.getPhotographerId()));
		root.appendChild(XmlUtils.createElementNode(document, LP_VERSION, ImageMain.version));
		//append the job type from the project preferences
		root.appendChild(XmlUtils.createElementNode(document, "job-type", project.getPrefs().getJobType()));
		
		// A null or empty order type is written as an empty order-type element, so the element is
		// always present.
		if(orderType != null && !orderType.equals("")){
			root.appendChild(XmlUtils.createElementNode(document, ORDER_TYPE, orderType));
		}
		else{
			root.appendChild(XmlUtils.createElementNode(document, ORDER_TYPE, ""));
		}

		Lab lab = project.getLab();
		appendOrderHeader(document, root, lab, form);
		document.appendChild(root);

		ArrayList groupings = form.getGroups();
		// The order is changed only for a non-null type other than "proofs": it either follows the
		// project's auxiliary group or is sorted by image name. The keys are copied before sorting
		// so the caller's collection is left as it is.
		if(orderType != null && !orderType.equals("proofs") ){
			//sort the list, if enabled in preferences
			if( AppSettings.getOrderSortMethod().equals("sort_images_via_ordered_images") ){
				keyList = project.getAuxGroup().getImageNames();
			} else {
				keyList = new ArrayList(keyList);
				Collections.sort((List)keyList, this);
			}
		}
		Iterator imageKeys = keyList.iterator();
		while (imageKeys.hasNext()) {
			String imageKey = (String)imageKeys.next();
			ImageItem image = project.getImageByKey(imageKey);
			boolean selectedForSlide = image.isSelected();
			boolean hasPrintOrders = hasOrderedSizes(image);
			if (!(hasPrintOrders || selectedForSlide)) {
				continue;
			}
			Element imageSection = document.createElement(IMAGE_INFO);
			Element nameElement = document.createElement(NAME);
			nameElement.appendChild(document.createTextNode(imageKey));
			imageSection.appendChild(nameElement);
			//include the size of the image
			Dimension originalSize = image.getOriginalSize();
			Element sizeOne = document.createElement("original-size-width");
			sizeOne.appendChild(document.createTextNode(String.valueOf(originalSize.width)));
			imageSection.appendChild(sizeOne);
			Element sizeTwo = document.createElement("original-size-height");
			sizeTwo.appendChild(document.createTextNode(String.valueOf(originalSize.height)));
			imageSection.appendChild(sizeTwo);
			Dimension rotatedSize = image.getRotatedSize();
			sizeOne = document.createElement("rotated-size-width");
			sizeOne.appendChild(document.createTextNode(String.valueOf(rotatedSize.width)));
			imageSection.appendChild(sizeOne);
			sizeTwo = document.createElement("rotated-size-height");
			sizeTwo.appendChild(document.createTextNode(String.valueOf(rotatedSize.height)));
			imageSection.appendChild(sizeTwo);
			// in-order is the 1-based position of the last group that holds the key, or 1 if none
			// does; for groups [[a],[b,c],[c]] key "c" gets 3.
			int groupPos = 1;
			int pos = 1;
			for (ArrayList group : (ArrayList<ArrayList>)groupings) {
				if (group.contains(imageKey)) {
					groupPos = pos;
				}
				pos++;
			}
			imageSection.appendChild(XmlUtils.createElementNode(document,
																IN_ORDER,
																String.valueOf(groupPos)));
			String appliedServices = null;
			// appliedServices stays null when the image has no service list, and the final
			// inclusion test relies on that.
			if (hasImageService(imageKey)) {
				appliedServices = getImageService(imageKey);
				imageSection.appendChild(buildImageServices(document, appliedServices, lab));
			}
			String imageNotes = getImageNotes(imageKey);
			if (!"".equals(imageNotes)) {
				imageSection.appendChild(XmlUtils.createElementNode(document, IMAGE_NOTES, imageNotes));
			}
			Element cropSets = document.createElement(CROP_SET_LIST);
			java.util.ArrayList crops = image.getCropMasks();
			java.util.Collection providedCrops = new ArrayList();
			if (crops != null) {
				for (CropMask crop : (java.util.ArrayList<CropMask>)crops) {
					// A crop is sent when it has a positive quantity or its mode is 5; if no crop
					// qualifies, the exception aborts the whole submission.
					if (hasCrop(image, crop) || crop.getMode() == 5) {
						providedCrops.add(crop);
						cropSets.appendChild(CropMask.toElement(crop, document));
					}
				}
			}
			if (providedCrops.size() == 0) {
				throw new Exception("Could not find a valid crop for image: " + image.getName());
			}
			imageSection.appendChild(cropSets);
			//report print orders for this image
			Element imageSizeElement = document.createElement(IMAGE_SIZES);
			imageSection.appendChild(imageSizeElement);
			ImageOrder lines = getImageQuantities(image);
			java.util.ArrayList orderedSizes = lines == null?new java.util.ArrayList():lines.getQuantities();
			for (ImageOrder.Qty qty : (java.util.ArrayList<ImageOrder.Qty>)orderedSizes) {
				if (qty.quantity > 0) {
					// Packages are not sent as one line; appendCompositeSizes expands them into
					// their component sizes, each with its own fitted crop.
					if (qty.size instanceof OptionalPriceItem) {
						appendCompositeSizes(image, project, imageKey, (OptionalPriceItem)qty.size, document, imageSizeElement, cropSets, qty);
					} else {
						Element sizeElement = document.createElement(IMAGE_SIZE);
						sizeElement.setAttribute("crop-set-id", String.valueOf(qty.crop.getId()));
						sizeElement.appendChild(XmlUtils.createElementNode(document, "width", new Double(qty.size.getWidth())));
						sizeElement.appendChild(XmlUtils.createElementNode(document, "height", new Double(qty.size.getHeight())));
						sizeElement.appendChild(XmlUtils.createElementNode(document, "size-id", qty.size.getId()));
						sizeElement.appendChild(XmlUtils.createElementNode(document, QTY_ELEMENT, new Integer(qty.quantity)));
						String services = null;
						// New-format labs get only the crop list for this crop and size; older
						// labs get the combined list that includes the entry held in
						// imageServices.
						if (lab.usesNewFormat()) {
							services = getCropService(imageKey, String.valueOf(qty.crop.getId()), qty.size.getId());
						} else {
							services = getAllCropServices(imageKey, String.valueOf(qty.crop.getId()), qty.size.getId());
						}
						sizeElement.appendChild(buildCropServices(document, services, lab));
						serviceRegistry.appendProducts(imageKey, qty.crop, qty.size, document, sizeElement);
						imageSizeElement.appendChild(sizeElement);
					}
				}
			}

			//append all events associated with this image
			if (project.getFileVersion() < 1.3) {
				//handle legacy files
				File eventFile = image.getEventsFile();
				// In older project files each line of the events file is one event, and the
				// image-events element is added only when the file has at least one line.
				if (eventFile.exists()) {
					FileReader reader = new FileReader(eventFile);
					BufferedReader bufReader = new BufferedReader(reader);
					String line = bufReader.readLine();
					if (line != null) {
						Element eventSection = document.createElement(IMAGE_EVENTS);
						imageSection.appendChild(eventSection);
						while (line != null) {
							eventSection.appendChild(XmlUtils.createElementNode(document, EVENT, line));
							line = bufReader.readLine();
						}
					}
					bufReader.close();
					reader.close();
				}
			} else {
				// Newer projects always get an image-events element, which is empty when the image
				// has no events.
				ArrayList events = image.getEvents();
				Element eventSection = document.createElement(IMAGE_EVENTS);
				imageSection.appendChild(eventSection);
				for (int ldx = 0; ldx < events.size(); ldx++) {
					eventSection.appendChild(XmlUtils.createElementNode(document, EVENT, events.get(ldx)));
				}
			}

			if (image.isComposite()) {
				// Composite images carry their template; a failure there throws an unchecked
				// exception that ends the submission.
				appendTemplate(image, document, imageSection);
			}
			boolean matchedService = true;
			if (selectedForSlide) {
				matchedService = appendCropServices(image, document, imageSizeElement, "crop-service", lab);
			}
			// Unlike buildOrderDocument, an image service list alone also keeps a selected image
			// that has no print orders and no crop services.
			if (matchedService || hasPrintOrders || appliedServices != null) {
				root.appendChild(imageSection);
			}
		}

		// When enabled in the settings, building the submission also writes the customer file to
		// disk as a side effect.
		if( AppSettings.shouldWriteCustomerFile() ) {
			writeSubmissionFile(project, form);
		}
		return document;
	}

	private void appendCompositeSizes(ImageItem image,
				ImageProject project,
				String imageKey,
				OptionalPriceItem size,
				Document document,
				Element imageSizeElement,
				Element cropSetList,
				ImageOrder.Qty qty) {
		// The services are looked up once with the package id, so every component line repeats the
		// package's service list.
		String services = null;
		if( project.getLab().usesNewFormat() )
			services = getCropService(imageKey, String.valueOf(qty.crop.getId()), size.getId());
		else
			services = getAllCropServices(imageKey, String.valueOf(qty.crop.getId()), size.getId());
		HashMap sizeMap = size.getSizeMap();
		// When the package item has no size map, the project's crop set with the package id
		// supplies one; that crop set must exist.
		if (sizeMap == null) {
			sizeMap = project.findCropSet(size.getId()).getSizeMap();
		}
		Iterator iter = sizeMap.keySet().iterator();
		while (iter.hasNext()) {
			OrderContext subSize = (OrderContext)iter.next();
			Integer quantity = (Integer)sizeMap.get(subSize);
			// Each component gets the per-package count times the ordered quantity; 2 wallets per
			// package ordered 3 times gives 6.
			int subSizeQty = quantity.intValue() * qty.quantity;
			Integer totalQuantity = new Integer(subSizeQty);
			// this image's order lines are the ones this order holds (getImageQuantities)
			//generate a new crop mask by making a copy
			CropMask crop = qty.crop.copy();
			//auto-resize the crop box
			Rectangle2D initialCropRect = qty.crop.getBounds();
			// The crop is copied and its rectangle recomputed for the component's aspect ratio,
			// using fitCropRect when the kind is 1 and fillCropRect otherwise, so the ordered crop
			// itself is not changed.
			if (crop.getKind() == 1) {
				crop.setCropRect(CropMask.fitCropRect(initialCropRect, subSize.getAspectRatio(),
															image.getRotatedSize()));
			} else {
				crop.setCropRect(CropMask.fillCropRect(initialCropRect, subSize.getAspectRatio(),
													   image.getRotatedSize()));
			}
			// Each copy is added to the crop-set-list, and the size line refers to the copy's id
			// rather than the original crop's.
			cropSetList.appendChild(CropMask.toElement(crop, document));
			Element sizeElement = document.createElement(IMAGE_SIZE);
			//use the associated crop id
			sizeElement.setAttribute("crop-set-id", String.valueOf(crop.getId()));
			sizeElement.appendChild(XmlUtils.createElementNode(document, "width", new Double(subSize.getWidth())));
			sizeElement.appendChild(XmlUtils.createElementNode(document, "height", new Double(subSize.getHeight())));
			sizeElement.appendChild(XmlUtils.createElementNode(document, "size-id", subSize.getId()));
			sizeElement.appendChild(XmlUtils.createElementNode(document, QTY_ELEMENT, totalQuantity));
			sizeElement.appendChild(buildCropServices(document, services, project.getLab()));
			serviceRegistry.appendProducts(imageKey, crop, subSize, document, sizeElement);
			imageSizeElement.appendChild(sizeElement);
		}
	}

	/**
	 * Writes out customer/order files to PhotoOne directory.
	 */
	public void writeSubmissionFile(ImageProject project, OrderSettings form)
					throws ParserConfigurationException, IOException {
		// One time stamp names both the folder that receives image copies and the XML file beside
		// it: a stamp N gives LPOrders/N/ and LPOrders/N.xml under the preferences path.
		String timeStamp = new StringBuffer(String.valueOf(System.currentTimeMillis())).toString();
		File orderBase = new File(PhotoOnePreferences.getPhotoOnePath(), "LPOrders");
		File orderFileDir = new File(orderBase, timeStamp);
		// mkdirs creates the base folder and the stamp folder together; its result is not checked.
		orderFileDir.mkdirs();
		Document customerDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element customerElement = customerDocument.createElement("Customer");
		customerDocument.appendChild(customerElement);
		customerElement.appendChild(XmlUtils.createElementNode(customerDocument, "IntegrationVersion", "1.1"));
		customerElement.appendChild(XmlUtils.createElementNode(customerDocument, "Customerid", project.getPrefs().getCustomerId()));
		customerElement.appendChild(XmlUtils.createElementNode(customerDocument, "Phone_1", project.getPrefs().getCustomerId()));
		customerElement.appendChild(XmlUtils.createElementNode(customerDocument, "Studio", AppSettings.getStudioName()));
		customerElement.appendChild(XmlUtils.createElementNode(customerDocument, "Studio_id", AppSettings.getAccountNumber()));

		//create all orders element
		Element ordersElement = customerDocument.createElement("Orders");
		customerElement.appendChild(ordersElement);

		//create order element and append appropriate children
		Element orderElement = customerDocument.createElement("Order");
		ordersElement.appendChild(orderElement);
		if (dropShipRecipients != null && dropShipRecipients.size() > 0) {
			// Reads shipping-* keys from the first recipient map, and each Ship_ element is
			// written only when its value is non-empty.
			HashMap recipient = (HashMap)dropShipRecipients.get(0);
			//only the first recipient is used
			String ship_firstname = (String)recipient.get("shipping-first-name");
			if (ship_firstname != null && !"".equals(ship_firstname)) {
				orderElement.appendChild(XmlUtils.createElementNode(customerDocument, "Ship_Name", ship_firstname + " " + recipient.get("shipping-last-name")));
			}
			String ship_address = (String)recipient.get("shipping-address-1");
			if (ship_address != null && !"".equals(ship_address)) {
				orderElement.appendChild(XmlUtils.createElementNode(customerDocument, "Ship_Address", ship_address));
			}
			String ship_city = (String)recipient.get("shipping-city");
			if (ship_city != null && !"".equals(ship_city)) {
				orderElement.appendChild(XmlUtils.createElementNode(customerDocument, "Ship_City", ship_city));
			}
			String ship_state = (String)recipient.get("shipping-state");
			if (ship_state != null && !"".equals(ship_state)) {
				orderElement.appendChild(XmlUtils.createElementNode(customerDocument, "Ship_State", ship_state));
			}
			String ship_zip = (String)recipient.get("shipping-zip");
			if (ship_zip != null && !"".equals(ship_zip)) {
				orderElement.appendChild(XmlUtils.createElementNode(customerDocument, "Ship_Zip", ship_zip));
			}
			String ship_phone = (String)recipient.get("shipping-phone");
			if (ship_phone != null && !"".equals(ship_phone)) {
				orderElement.appendChild(XmlUtils.createElementNode(customerDocument, "Ship_Phone", ship_phone));
			}
		}

		orderElement.appendChild(XmlUtils.createElementNode(customerDocument, "Order_Notes", ""));
		orderElement.appendChild(XmlUtils.createElementNode(customerDocument, "Order_ID", new Integer(getOrderNumber())));
		orderElement.appendChild(XmlUtils.createElementNode(customerDocument, "Order_Status", "Submitted"));
		orderElement.appendChild(XmlUtils.createElementNode(customerDocument, "OrderDescription", getOrderName()));
		orderElement.appendChild(XmlUtils.createElementNode(customerDocument, "JobDescription", project.getProjectName()));
		orderElement.appendChild(XmlUtils.createElementNode(customerDocument, "LabName", project.getLab().getName()));
		orderElement.appendChild(XmlUtils.createElementNode(customerDocument, "LabID", project.getLab().getLabNumber()));
		// Refers to the folder of image copies by its stamp name, relative to the XML file's
		// folder.
		orderElement.appendChild(XmlUtils.createElementNode(customerDocument, "ThumbNailFolder", orderFileDir.getName()));
		Element orderDetailsElement = customerDocument.createElement("OrderDetails");
		orderElement.appendChild(orderDetailsElement);
		Lab lab = project.getLab();
		//counter
		int detailNumber = 0;
		//export the order as a P1 style xml file, go through each selected image
		Iterator imageKeys = project.getImageKeys().iterator();
		// Walks all project keys in project order, not the sorted or filtered list used by the
		// submission document.
		while (imageKeys.hasNext()) {
			String imageKey = (String)imageKeys.next();
			ImageItem image = project.getImageByKey(imageKey);
			boolean selectedForSlide = image.isSelected();
			if (!hasOrderedSizes(image) && !selectedForSlide) {
				continue;
			}
			java.util.ArrayList entries = null;
			if (image != null) {
				ImageOrder lines = getImageQuantities(image);
				if (lines != null) {
					entries = lines.getQuantities();
				}
			}
			// Images with no order lines are skipped even when selected, so crop-only selections
			// produce no details here.
			if (entries == null) {
				continue;
			}
			for (ImageOrder.Qty qty : (java.util.ArrayList<ImageOrder.Qty>)entries) {
				if (qty.quantity <= 0) {
					continue;
				}
				Element orderDetailElement = customerDocument.createElement("OrderDetail");
				orderDetailsElement.appendChild(orderDetailElement);
				// Detail numbers run 1, 2, 3 across the whole order, not per image.
				detailNumber++;
				orderDetailElement.appendChild(XmlUtils.createElementNode(customerDocument, "OrderDetailID", String.valueOf(detailNumber)));
				orderDetailElement.appendChild(XmlUtils.createElementNode(customerDocument, "Description", qty.size.getDescription()));
				orderDetailElement.appendChild(XmlUtils.createElementNode(customerDocument, "Quantity", String.valueOf(qty.quantity)));
				orderDetailElement.appendChild(XmlUtils.createElementNode(customerDocument, "Product_ID", qty.size.getId()));
				orderDetailElement.appendChild(XmlUtils.createElementNode(customerDocument, "Image_ID", image.getKey()));
				orderDetailElement.appendChild(XmlUtils.createElementNode(customerDocument, "ImageDescription", image.getName()));
				//copy the file associated with image to the filesystem
				try {
					// The image is copied once for each positive line, so several lines for one
					// image write the same target file again; a failed copy is printed and the
					// detail is still written.
					FileUtils.copyFile(image.getOriginalFile(), new File(orderFileDir, new StringBuffer(String.valueOf(image.getKey())).append(".jpg").toString()));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				String services = null;
				if (lab.usesNewFormat()) {
					services = getCropService(imageKey, String.valueOf(qty.crop.getId()), qty.size.getId());
				} else {
					services = getAllCropServices(imageKey, String.valueOf(qty.crop.getId()), qty.size.getId());
				}

				// The Notes text joins sections that each end with two spaces, such as "Image
				// Notes To Lab: warm  Services for this print: Matte, Lustre  "; service order
				// follows the HashMap and is not defined.
				StringBuffer descriptions = new StringBuffer();
				String imageNotes = getImageNotes(imageKey);
				if (!"".equals(imageNotes)) {
					descriptions.append("Image Notes To Lab: ").append(imageNotes).append("  ");
				}
				Map serviceMap = getServiceMapOrdered(services, lab);
				if (serviceMap.size() > 0) {
					descriptions.append("Services for this print: ");
				}
				Iterator iter = serviceMap.values().iterator();
				while (iter.hasNext()) {
					OrderOption printOption = (OrderOption)iter.next();
					if (printOption != null) {
						descriptions.append(printOption.getDescription());
					}
					if (iter.hasNext()) {
						descriptions.append(", ");
					} else {
						descriptions.append("  ");
					}
				}
				// Image-level services are looked up by id first through getServiceMap and listed
				// after the print services.
				if (hasImageService(imageKey)) {
					descriptions.append("Retouching for this print: ");
					Map imageServicesMap = getServiceMap(getImageService(imageKey), lab);
					iter = imageServicesMap.values().iterator();
					while (iter.hasNext()) {
						OrderOption imageOption = (OrderOption)iter.next();
						if (imageOption != null) {
							descriptions.append(imageOption.getDescription());
						}
						if (iter.hasNext()) {
							descriptions.append(", ");
						} else {
							descriptions.append("  ");
						}
					}
				}
				orderDetailElement.appendChild(XmlUtils.createElementNode(customerDocument, "Notes", descriptions));
			}
		}

		//append any legacy product correlation data that may exist
		Map correlationMap = PhotoOnePreferences.getProductMap();
		// Only correlations with a non-empty value whose key is a size id at this lab are written.
		if (correlationMap != null) {
			Element correlationsElement = customerDocument.createElement("LegacyCorrelations");
			customerElement.appendChild(correlationsElement);
			Iterator labIds = correlationMap.entrySet().iterator();
			while (labIds.hasNext()) {
				Map.Entry entry = (Map.Entry)labIds.next();
				if (entry.getValue() == null || "".equals(entry.getValue())) {
					continue;
				}
				if (lab.findSizeById(entry.getKey().toString()) != null) {
					Element correlationElement = customerDocument.createElement("Correlation");
					correlationsElement.appendChild(correlationElement);
					//lab id
					correlationElement.appendChild(XmlUtils.createElementNode(customerDocument, "LabProductID", entry.getKey()));
					//photoone or legacy id
					correlationElement.appendChild(XmlUtils.createElementNode(customerDocument, "P1ID", entry.getValue()));
					//description
					correlationElement.appendChild(XmlUtils.createElementNode(customerDocument, "Description", lab.findSizeById(entry.getKey().toString()).getDescription()));
				}
			}
		}

		//append all available sizes/lab ids at this lab
		List sizes = project.getAvailableSizes(false);
		// Lists every available size with its correlated id, or "" when it has none.
		if (sizes != null && sizes.size() > 0) {
			Element productsElement = customerDocument.createElement("AvailableProducts");
			customerElement.appendChild(productsElement);
			Iterator itr = sizes.iterator();
			while (itr.hasNext()) {
				OrderContext size = (OrderContext)itr.next();
				if (size != null) {
					Element productElement = customerDocument.createElement("Product");
					productsElement.appendChild(productElement);
					productElement.appendChild(XmlUtils.createElementNode(customerDocument, "LabID", size.getId()));
					//photoone id correlated with this size, if any
					String p1Id = PhotoOnePreferences.getPhotoOneId(size);
					productElement.appendChild(XmlUtils.createElementNode(customerDocument, "CorrelatedP1ID", p1Id == null?"":p1Id));
					//description
					productElement.appendChild(XmlUtils.createElementNode(customerDocument, "Description", size.getDescription()));
				}
			}
		}
		//write out the file using unique time stamp
		FileOutputStream outputStream = null;
		try {
			// Serialises through the XmlDocument write method, so the builder factory must yield
			// that implementation; any failure is printed rather than thrown, and the stream is
			// closed in the finally block.
			outputStream = new FileOutputStream(new File(orderBase, new StringBuffer(String.valueOf(timeStamp)).append(".xml").toString()));
			((XmlDocument)customerDocument).write(outputStream);
			outputStream.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds the order-wide header fields to the submission root; the billing and remake fields go
	 * through getMapValue so each element is present even when empty.
	 */
	private void appendOrderHeader(Document document, Element root, Lab lab, OrderSettings form) {
		//include the total number of orders being submitted
		root.appendChild(XmlUtils.createElementNode(document, NUMBER_ORDER_FILES, String.valueOf(form.getGroupCount())));
		//append the chosen global services
		root.appendChild(buildOrderServices(document, form.getEntries()));
		root.appendChild(XmlUtils.createElementNode(document, STUDIO_NAME, AppSettings.getStudioName()));
		root.appendChild(XmlUtils.createElementNode(document, ACCOUNT_NUMBER, AppSettings.getAccountNumber()));
		root.appendChild(XmlUtils.createElementNode(document, EMAIL_ADDRESS, AppSettings.getEmailAddress()));
		root.appendChild(XmlUtils.createElementNode(document, NOTES, form.loadNotes()));
		root.appendChild(XmlUtils.createElementNode(document, PHONE_NUMBER, AppSettings.getPhoneNumber()));
		root.appendChild(XmlUtils.createElementNode(document, STUDIO_CONTACT_NAME, AppSettings.getStudioContactName()));
		root.appendChild(XmlUtils.createElementNode(document, ORDER_ID, form.getProperties().get("Order ID")));
		//whether the studio is working with low resolution images
		root.appendChild(XmlUtils.createElementNode(document, WORKING_WITH_LOW_RES,
							String.valueOf(AppSettings.isHighResAtLab())));

		//add optional account password
		if (lab.hasAccountPassword()) {
			// The password element is written only when the lab reports that it has one.
			root.appendChild(XmlUtils.createElementNode(document, "account-password", lab.getAccountPassword()));
		}

		//always write every element out, even if blank
		root.appendChild(XmlUtils.createElementNode(document, "color-correct-instructions", getMapValue(form.getProperties(), "color-correct-instructions")));
		root.appendChild(XmlUtils.createElementNode(document, "remake-original-order-number", getMapValue(form.getProperties(), "remake-original-order-number")));
		root.appendChild(XmlUtils.createElementNode(document, "remake-reason", getMapValue(form.getProperties(), "remake-reason")));

		//billing data
		root.appendChild(XmlUtils.createElementNode(document, "billing-name", getMapValue(form.getProperties(), "billing-name")));
		root.appendChild(XmlUtils.createElementNode(document, "billing-address-line-1", getMapValue(form.getProperties(), "billing-address-line-1")));
		root.appendChild(XmlUtils.createElementNode(document, "billing-address-line-2", getMapValue(form.getProperties(), "billing-address-line-2")));
		root.appendChild(XmlUtils.createElementNode(document, "billing-city", getMapValue(form.getProperties(), "billing-city")));
		root.appendChild(XmlUtils.createElementNode(document, "billing-state", getMapValue(form.getProperties(), "billing-state")));
		root.appendChild(XmlUtils.createElementNode(document, "billing-postal-code", getMapValue(form.getProperties(), "billing-postal-code")));
		root.appendChild(XmlUtils.createElementNode(document, "billing-country", getMapValue(form.getProperties(), "billing-country")));

		root.appendChild(XmlUtils.createElementNode(document, "billing-credit-card-name", getMapValue(form.getProperties(), "billing-credit-card-name")));

		//total images
		root.appendChild(XmlUtils.createElementNode(document, TOTAL_IMAGES, String.valueOf(getTotalImages())));
		//iterate through all sizes and record the total quantity per size
		Hashtable sizeTotals = getSizeTotals(true);
		// Totals are computed with packages expanded, so the header counts component sizes rather
		// than packages.
		if (sizeTotals != null && sizeTotals.size() > 0) {
			Element sizeTotalsElement = document.createElement(SIZE_TOTALS);
			Iterator entries = sizeTotals.entrySet().iterator();
			while (entries.hasNext()) {
				Element sizeTotal = document.createElement(TOTAL);
				Map.Entry entry = (Map.Entry)entries.next();
				sizeTotal.appendChild(XmlUtils.createElementNode(document, SIZE, entry.getKey()));
				sizeTotal.appendChild(XmlUtils.createElementNode(document, QTY_FIELD, entry.getValue()));
				sizeTotalsElement.appendChild(sizeTotal);
			}
			root.appendChild(sizeTotalsElement);
		}

		// When the form is enabled, its general fields are written into the drop-ship block: title
		// as name, subtitle and summary as address lines, note as city, label as state, caption as
		// zip, and tag as service.
		if (form.isEnabled()) {
			Element dropShipInfo = document.createElement(DROP_SHIP);
			dropShipInfo.appendChild(XmlUtils.createElementNode(document, DROP_SHIP_NAME, form.getTitle()));
			dropShipInfo.appendChild(XmlUtils.createElementNode(document, DROP_SHIP_ADDRESS_1, form.getSubtitle()));
			dropShipInfo.appendChild(XmlUtils.createElementNode(document, DROP_SHIP_ADDRESS_2, form.getSummary()));
			dropShipInfo.appendChild(XmlUtils.createElementNode(document, DROP_SHIP_CITY, form.getNote()));
			dropShipInfo.appendChild(XmlUtils.createElementNode(document, DROP_SHIP_STATE, form.getLabel()));
			dropShipInfo.appendChild(XmlUtils.createElementNode(document, DROP_SHIP_ZIP, form.getCaption()));
			dropShipInfo.appendChild(XmlUtils.createElementNode(document, DROP_SHIP_SERVICE, form.getTag()));
			dropShipInfo.appendChild(XmlUtils.createElementNode(document, DROP_SHIP_FILE,
							form.getOutputFile() == null ? "" : form.getOutputFile().getName()));
			root.appendChild(dropShipInfo);
		}
	}

	//extracts a string value from the given map or an empty string
	private String getMapValue(java.util.Map properties, String key) {
		// Missing keys give ""; values must be Strings, since the cast fails on any other type.
		String value = (String)properties.get(key);
		return value == null?"":value;
	}

	/**
	 * builds elements for a list of services
	 */
	public Element buildOrderServices(Document document, java.util.ArrayList services) {
		// The master paper type is written first, always marked order-level-only and listed for
		// every lab print size. Paper-type services chosen in the form are then skipped so that
		// only the master paper is sent.
		Element root = document.createElement(LAB_ORDER_SERVICES);
		int sizeCount = orderContext.getLab().getPrintSizes().size();

		String masterPaperType = getPaperTypeId();
		//append master paper as an order service
		if (masterPaperType != null) {
			OrderOption masterOption = orderContext.getLab().findOptionByName(masterPaperType);
			OrderService masterServiceView = masterOption.createView(null, this);

			Element serviceElement = document.createElement("order-service");
			serviceElement.appendChild(XmlUtils.createElementNode(document, "id", masterServiceView.getId()));
			serviceElement.appendChild(XmlUtils.createElementNode(document, "description", masterServiceView.getDescription()));
			//master paper type is always order level only
			serviceElement.appendChild(XmlUtils.createElementNode(document, "order-level-only", "true"));
			Element sizesElement = document.createElement("order-service-sizes");
			for (OrderContext size : (java.util.ArrayList<OrderContext>)orderContext.getLab().getPrintSizes()) {
				sizesElement.appendChild(XmlUtils.createElementNode(document, "order-service-size", size.getId()));
			}
			serviceElement.appendChild(sizesElement);
			root.appendChild(serviceElement);
		}

		if (services != null) {
			for (OrderService service : (java.util.ArrayList<OrderService>)services) {
				boolean isPaperType = service.getOption().isPaperType();
				if (isPaperType && masterPaperType != null) {
					continue;
				}
				Element serviceElement = document.createElement("order-service");
				serviceElement.appendChild(XmlUtils.createElementNode(document, "id", service.getId()));
				serviceElement.appendChild(XmlUtils.createElementNode(document, "description", service.getDescription()));
				// A paper type chosen for every lab size is order-level-only; with 10 lab sizes,
				// 10 entries give "true". Otherwise the value comes from hasNoServiceFlags on the
				// option.
				serviceElement.appendChild(XmlUtils.createElementNode(document, "order-level-only",
										   (isPaperType && service.getEntries().size() == sizeCount) ? "true" :
										   String.valueOf(hasNoServiceFlags(service.getOption()))));
				Element sizesElement = document.createElement("order-service-sizes");
				for (OrderResult entry : (java.util.ArrayList<OrderResult>)service.getEntries()) {
					sizesElement.appendChild(XmlUtils.createElementNode(document, "order-service-size", entry.getOrderItem().getId()));
				}
				serviceElement.appendChild(sizesElement);
				root.appendChild(serviceElement);
			}
		}
		return root;
	}
	
	/**
	 * True only when the option has none of the four level flags set; any one of them makes it
	 * false.
	 */
	private boolean hasNoServiceFlags(OrderOption option) {
		boolean sizeOnly = option.isSizeLevelOnly();
		boolean offeredOnCrop = option.isOfferedOnCropLevel();
		boolean printOnly = option.isPrintLevelOnly();
		boolean orderLevel = option.isOrderLevel();
		if (!(sizeOnly || offeredOnCrop || printOnly || orderLevel)) {
			return true;
		}
		return false;
	}

	/**
	 * Image services are resolved by id first through getServiceMap, while crop services below are
	 * resolved by name first through getServiceMapOrdered.
	 */
	public Element buildImageServices(Document document, String imageServices, Lab lab) {
		Map imageServicesMap = getServiceMap(imageServices, lab);
		return buildServiceElements(document, imageServicesMap, lab, LAB_IMAGE_SERVICES, "image-service");
	}

	public Element buildCropServices(Document document, String cropServices, Lab lab) {
		Map cropServicesMap = getServiceMapOrdered(cropServices, lab);
		return buildServiceElements(document, cropServicesMap, lab, LAB_CROP_SERVICES, "crop-service");
	}

	/**
	 * Like appendCropSets, but writes each crop's services as id and description elements named by
	 * servicesElementId. Crops without services still get a zero entry, without a
	 * lab-crop-services child.
	 */
	private boolean appendCropServices(ImageItem image, Document document, Element imageSizeElement, String servicesElementId, Lab lab) {
		java.util.ArrayList allCrops = image.getCropsFor(this, 5);
		boolean matchedService = false;
		Iterator itr = allCrops.iterator();
		while (itr.hasNext()) {
			CropMask crop = (CropMask)itr.next();
			Element sizeElement = document.createElement(IMAGE_SIZE);
			sizeElement.setAttribute("crop-set-id", new Long(crop.getId()).toString());
			sizeElement.appendChild(XmlUtils.createElementNode(document, "width", new Double(0)));
			sizeElement.appendChild(XmlUtils.createElementNode(document, "height", new Double(0)));
			sizeElement.appendChild(XmlUtils.createElementNode(document, QTY_ELEMENT, new Integer(0)));
			String services = getAllCropServices(image.getKey(), String.valueOf(crop.getId()), OrderContext.ZERO_SIZE.getId());
			if (services != null && !"".equals(services)) {
				Map servicesMap = getServiceMapOrdered(services, lab);
				Element servicesElement = document.createElement(LAB_CROP_SERVICES);
				Iterator itr2 = servicesMap.values().iterator();
				while (itr2.hasNext()) {
					OrderOption service = (OrderOption)itr2.next();
					// Ids that resolved to no lab option are printed and left out of the element.
					if (service == null) {
						System.out.println(" servicesMap " + servicesMap + " sers " + services + " idata " + image + " cid " + crop.getId());
						continue;
					}
					Element serviceElement = document.createElement(servicesElementId);
					serviceElement.appendChild(XmlUtils.createElementNode(document, "id", service.getOptionId()));
					serviceElement.appendChild(XmlUtils.createElementNode(document, "description", service.getDescription()));
					servicesElement.appendChild(serviceElement);
				}
				sizeElement.appendChild(servicesElement);
				matchedService = true;
			}
			imageSizeElement.appendChild(sizeElement);
		}
		return matchedService;
	}

	/**
	 * builds elements for a map of services
	 */

	public Element buildServiceElements(Document document, Map services, Lab lab, String parentElementId, String childElementId) {
		// Null options are skipped, and the child order follows the map's iteration order.
		Element root = document.createElement(parentElementId);
		Iterator serviceValues = services.values().iterator();
		while (serviceValues.hasNext()) {
			OrderOption service = (OrderOption)serviceValues.next();
			if (service == null) {
				continue;
			}
			Element serviceElement = document.createElement(childElementId);
			serviceElement.appendChild(XmlUtils.createElementNode(document, "id", service.getOptionId()));
			serviceElement.appendChild(XmlUtils.createElementNode(document, "description", service.getDescription()));
			root.appendChild(serviceElement);
		}
		return root;
	}

	/**
	 * Looks up the digital template document associated with the given image and then appends
	 * a copy of its "DigitalTemplate" node, imported into the given document, onto
	 * the "imageSection" node.
	 */
	private void appendTemplate(ImageItem image, Document document, Element imageSection) {
		// Any exception while loading the template or importing its first DigitalTemplate element
		// is printed and rethrown as a NullPointerException carrying the cause's text; being
		// unchecked, it passes straight through buildSubmissionDocumentFor.
		try {
			Document templateDocument = TemplateFiles.loadTemplateDocument(image, orderContext);
			Node templateNode = document.importNode(templateDocument.getElementsByTagName("DigitalTemplate").item(0), true);
			imageSection.appendChild(templateNode);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new NullPointerException("Could not find Composite Template: " + ex);
		}
	}
	
}

/*
 * Models one storefront order read from an XML market-order-item element and tracks it from import
 * to upload. An inner SAX reader fills the bill-to and ship-to data, groups prints and packages by
 * label, counts standard and custom prints, and copies the element as indented XML into the state
 * detail. When the item closes, the order is named and its products are checked against the
 * project, which turns the issues map into flags. beginElement or startOrder moves a NEW order to
 * IMPORTING, and loadDocument acts only in OPEN_PROJECT. A static map shares projects, and destroy
 * releases a project only when no other registered order holds it.
 */
package com.torberel.core.manage.order;

import com.torberel.client.LabOrder;
import com.torberel.client.LabRegistry;
import com.torberel.core.TorbeRelException;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.studio.StudioApplication;
import com.torberel.core.studio.StudioProject;
import com.torberel.core.system.NumberedNode;
import com.torberel.core.system.LabSystem;
import com.torberel.core.system.StorefrontOrder;
import com.torberel.utils.ImageItem;
import com.torberel.utils.Lab;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class MarketOrder extends StorefrontOrder {
	/**
	 * Outside upload and clearing, this is true in two cases. The first is an imported order with
	 * no errors. The second is an imported order whose single error message comes with one of the
	 * two connection flags set. An order that is marked for upload or uploading, not yet imported,
	 * or carrying any other errors returns false.
	 */
	public boolean needsAttention() {
		if (!isUploaded() && !isCleared()) {
			if (getState() == STATE_MARKED_FOR_UPLOAD
					|| getState() == STATE_UPLOADING) {
				return false;
			} else if (hasErrors() || !isImported()) {
				if(isImported() && !isUploaded() && 
						getErrorMessages(false).size() == 1){
					if(isFlagSet("Internet Connection Could Not be Established") || 
						isFlagSet("Could not Connect to Your Lab")){
						return true;
					}
							return false;
				}
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cleared wins over uploaded, and both win over the state text. This returns null when the
	 * order has warnings, or when it is neither marked, uploading nor imported cleanly, so callers
	 * must handle a missing message.
	 */
	public String getStatusText() {
		String mssg = null;
		if (isCleared()) {
			mssg = "Order Manually Cleared from Storefront Order Automation.";
		} else if (isUploaded()) {
			mssg = "Order Successfully Sent to Your Lab for Fulfillment.";
		} else if(!hasWarnings()) {
			if (state == STATE_MARKED_FOR_UPLOAD) {
				mssg = "Order Marked for Upload...";
			} else if (state == STATE_UPLOADING) {
				mssg = "Order is Uploading to Your Lab...";
			} else if (isImportedCleanly()) {
				mssg = "Order Verified and Imported. Ready for Upload.";
			}
		}
		return mssg;
	}

	public MarketOrder(OrderManagement storefront, StudioApplication studio) {

		initialize(storefront, studio);
	}
	
	/**
	 * Creates the notes node and the order data before any reading, and gives the issues map its
	 * HashMap here. The products map stays null until the reader meets a prints or packages
	 * element.
	 */
	private final void initialize(OrderManagement storefront, StudioApplication studio){
		this.storefront = storefront;
		this.studio = studio;
		this.notes = new NumberedNode();
		this.orderData = new MarketOrderData();

		orderData.issues = new HashMap();
	}

	public StudioApplication getStudio() {
		return studio;
	}

	/**
	 * Checks the parsed products against the project and sets the issue flags. With no products it
	 * clears the error and warning flags before setting the no-products flag, and sends the order
	 * back to NEW. With products but no standard print it also resets to NEW, yet still goes on to
	 * check every product.
	 */
	private void validateProducts(){
		if (getProducts() == null || getProducts().size() == 0) {
			/*
			 * Flag Order as Not Having any Products and set State to NEW
			 */
			resetErrorFlags();
			resetWarningFlags();
			setFlag("No Products were Found for This Order", true);
			resetState();
		} else {
			if (getStandardCount() == 0) {
				/*
				 * Flag Order as Not Having any Standard Products and Set
				 * starting State to NEW
				 */
				setFlag("No Standard Products Ordered", true);
				resetState();
			} else {
				setFlag("No Standard Products Ordered", false);
			}

			/*
			 * Loop through Products Map and Evaluate Order Items
			 */
			Object[] it = ((HashMap)getProducts()).values().toArray();

			// Each map value is the HashSet of products sharing one package label, as addProduct
			// builds it. Package prints are not entries of the map; they are reached only through
			// their package.
			for (int i = 0, max = it.length; i < max; i++) {

				Object[] list = ((HashSet)it[i]).toArray();
				StorefrontProduct product;
				int length = list.length;

				for (int ctr = 0; ctr < length; ctr++) {
					product = (StorefrontProduct) list[ctr];
					// Each product adds what it finds to the shared issues map, which the flags
					// below then read.
					product.populateOrderMap(getProject(), getIssues());
				}

			}
			// Each flag is set only when its key holds a non-empty list; a missing key or an empty
			// list clears it. The values are cast to ArrayList, so populateOrderMap must store
			// lists of that type.
			if(getIssues().containsKey("Missing High Resolution Images")){
				ArrayList issueList = (ArrayList) getIssues().get("Missing High Resolution Images");
				if(issueList != null && issueList.size() > 0){
					setFlag("Missing High Resolution Images", true);
				}else{
					setFlag("Missing High Resolution Images", false);
				}
			}else{
				setFlag("Missing High Resolution Images", false);
			}
			if(getIssues().containsKey("Original Image Size has Changed")){
				ArrayList issueList = (ArrayList) getIssues().get("Original Image Size has Changed");
				if(issueList != null && issueList.size() > 0){
					setFlag("Original Image Size has Changed", true);
				}else{
					setFlag("Original Image Size has Changed", false);
				}
			}else{
				setFlag("Original Image Size has Changed", false);
			}
			if(getIssues().containsKey("Missing Project Images")){
				ArrayList issueList = (ArrayList) getIssues().get("Missing Project Images");
				if(issueList != null && issueList.size() > 0){
					setFlag("Missing Project Images", true);
				}else{
					setFlag("Missing Project Images", false);
				}
			}else{
				setFlag("Missing Project Images", false);
			}
			if(getIssues().containsKey("Your Lab's Catalog is Missing Required Products")){
				ArrayList issueList = (ArrayList) getIssues().get("Your Lab's Catalog is Missing Required Products");
				if(issueList != null && issueList.size() > 0){
					setFlag("Your Lab's Catalog is Missing Required Products", true);
				}else{
					setFlag("Your Lab's Catalog is Missing Required Products", false);
				}
			}else{
				setFlag("Your Lab's Catalog is Missing Required Products", false);
			}
			if(getIssues().containsKey("Custom Product(s) in Order")){
				ArrayList issueList = (ArrayList) getIssues().get("Custom Product(s) in Order");
				if(issueList != null && issueList.size() > 0){
					setFlag("Custom Product(s) in Order", true);
				}else{
					setFlag("Custom Product(s) in Order", false);
				}
			}else{
				setFlag("Custom Product(s) in Order", false);
			}
			if(getIssues().containsKey("Custom Service(s) in Order")){
				ArrayList issueList = (ArrayList) getIssues().get("Custom Service(s) in Order");
				if(issueList != null && issueList.size() > 0){
					setFlag("Custom Service(s) in Order", true);
				}else{
					setFlag("Custom Service(s) in Order", false);
				}
			}else{
				setFlag("Custom Service(s) in Order", false);
			}

		}
	}


	/**
	 * Indented XML copy of the whole market-order-item. It is set when that element closes, is
	 * null before then, and is dropped by destroy.
	 */
	private String stateDetail = null;

	private void setStateDetail(String detail) {
		this.stateDetail = detail;
	}

	public String getStateDetail() {
		return stateDetail;
	}

	public Map getIssueMap() {
		return getIssues();
	}

	/**
	 * Holds what the reader collects for the outer order: the label-keyed products map, the issues
	 * map, the standard and custom counters, the print or package being read, and the writer that
	 * copies the XML. The constants are element and attribute names; bill and ship names repeat
	 * because they are read from different elements.
	 */
	protected class MarketOrderData {
		public static final String MARKET_ORDER_ITEM = "market-order-item";
		private final static String PROJECT_IDEN = "project-iden";
		public final static String CATALOG_IDEN = "catalog-iden";
		public final static String ORDER_IDEN = "order-iden";
		private final static String ORDER_DATE = "order-date";
		private final static String EVENT_IDEN = "event-iden";
		private final static String EVENT_HOME = "event-home";
		private final static String EVENT_NAME = "event-name";
		private final static String SUBTOTAL = "subtotal";
		private final static String SALES_TAX = "salestax";
		private final static String SHIPPING = "shipping";
		private final static String BILL_INFO = "bill-info";
		private final static String BILL_FNAME = "fname";
		private final static String BILL_LNAME = "lname";
		private final static String BILL_ADDRESS = "address";
		private final static String BILL_CITY = "city";
		private final static String BILL_STATE = "state";
		private final static String BILL_ZIP = "zip";
		private final static String BILL_PHONE = "phone";
		private final static String BILL_COUNTRY = "country";
		private final static String BILL_EMAIL = "email";
		private final static String SHIP_INFO = "ship-info";
		private final static String SHIP_FNAME = "fname";
		private final static String SHIP_LNAME = "lname";
		private final static String SHIP_ADDRESS = "address";
		private final static String SHIP_CITY = "city";
		private final static String SHIP_STATE = "state";
		private final static String SHIP_ZIP = "zip";
		private final static String SHIP_COUNTRY = "country";
		private final static String NOTE = "note";
		private final static String PRINTS = "prints";
		private final static String PACKAGES = "packages";
		private final static String PACKAGE = "package";
		private final static String PACKAGE_PRINT = "packageprint";
		private final static String TYPE = "type";
		private final static String USER_CROP = "user_crop";
		private final static String CROP_DATA = "crop_data";
		private final static String PRINT = "print";
		private final static String NAME = "name";
		private final static String SIZE = "size";
		private final static String QTY = "qty";
		private final static String COST = "cost";
		private final static String CUSTOM_SIZE = "custom_size";
		private final static String SERVICES = "services";
		private final static String SERVICE = "service";
		private final static String CODE = "code";
		private final static String DESCRIPTION = "description";
		boolean modified = false;
		private Map products;
		private Map issues;
		/**
		 * The print being read. Services attach to it, and it is cleared when its element closes,
		 * so a service outside a print is dropped.
		 */
		StorefrontProduct currentPrint;
		/**
		 * The package whose package prints are being read; readPackagePrint needs it to be
		 * non-null.
		 */
		StorefrontProduct currentPackage;
		int standardCount = 0;
		int customCount = 0;
		XmlUtils.SaxOut saxWriter = null;

		public int getStandardCount() {
			return standardCount;
		}

		public int getCustomCount() {
			return customCount;
		}

		public Map getProducts() {
			return products;
		}

		public Map getIssues() {
			return issues;
		}

		/**
		 * Empties the map in place, so callers holding it through getIssues see the same, now
		 * empty, instance.
		 */
		public void clearIssues() {
			if (issues != null && issues.size() > 0) {
				issues.clear();
			}
		}

		MetadataReader newReader(String tag, Attributes atts,
				MetadataReader parent) {
			return new MarketOrderReader(tag, atts, parent);
		}

		/**
		 * Handles one market-order-item. The constructor reads the item's own attributes,
		 * onElementStart and onElementText handle the children as they open and close while
		 * echoing them to saxWriter, and finishItem runs once the item itself closes.
		 */
		class MarketOrderReader extends MetadataReader {
			MarketOrderReader(String tag, Attributes atts,
					MetadataReader parent) {
				super(parent);
				// These are read with getValue, so a missing attribute leaves the project name,
				// store id or order number null.
				setProjectName(atts.getValue(PROJECT_IDEN));
				setStorefrontId(atts.getValue(CATALOG_IDEN));
				setOrderNumber(atts.getValue(ORDER_IDEN));

				try {
					saxWriter = new XmlUtils.SaxOut();
				} catch (IOException e) {
					e.printStackTrace();
				}
				/*
				 * order-date is given in seconds
				 */
				setPrimaryId(getLong(atts, ORDER_DATE, primaryId) * 1000L);
				// The event id, home and name go into the notes node as its id, name and
				// description. Every new product receives the id, and getLabName2 and
				// getLabAddress read the other two back.
				notes.setId(getString(atts, EVENT_IDEN, ""));
				notes.setName(getString(atts, EVENT_HOME, ""));
				notes.setDescription(getString(atts, EVENT_NAME, ""));

				// These have no default. A missing value throws NullPointerException and a
				// non-numeric one throws NumberFormatException; beginElement turns either into an
				// import error flag, a reset to NEW and a TorbeRelException.
				subtotal = Double.parseDouble(atts.getValue(SUBTOTAL));
				salesTax = Double.parseDouble(atts.getValue(SALES_TAX));
				shipping = Double.parseDouble(atts.getValue(SHIPPING));

				dispatchStart(tag, atts);
				// finishItem and beginElement branch on isOk.
				markOk();
			}

			MarketOrderReader(MetadataReader parent) {
				super(parent);
			}

			/*
			 * End Element to finish reading XML
			 * 
			 * @see com.torberel.core.metadata.MetadataReader#endElement(java.lang.String,
			 *      java.lang.String)
			 */
			public void onElementText(String localName, String text) {
				// Indent sets how the closing tag is written: 0 keeps it on the line of its
				// content, and any other value starts a new line first. Prints, package prints,
				// services, notes and bill or ship info close inline, packages close at 6, and
				// everything else at 5.
				int indent = 5;
				if (localName.equals(PACKAGE)) {
					currentPackage = null;
					indent = 6;
				} else if (localName.equals(PRINT)) {
					currentPrint = null;
					indent = 0;
				} else if (localName.equals(PACKAGE_PRINT)) {
					currentPrint = null;
					indent = 0;
				} else if (localName.equals(SERVICE) || 
							localName.equals(NOTE) || 
							localName.equals(BILL_INFO) || 
							localName.equals(SHIP_INFO)) {
					indent = 0;
				}
				// A note's text becomes the order label and is written before its closing tag; the
				// text of other elements is not copied.
				if(localName.equals(NOTE)){
					try {
						setLabel(text);
						saxWriter.characters(text);
						
					} catch (SAXException e) {
						e.printStackTrace();
					}
				}
				try {
					if(indent > 0) {
						saxWriter.newLine();
					}
					saxWriter.endIndentedElement(localName, indent);
					
				} catch (SAXException e) {
					e.printStackTrace();
				}
				/*
				 * End the Current Item and Forward Text Back to Parent
				 */
				if(localName.equals(MARKET_ORDER_ITEM)){
					// Closing the item ends the copy: the finished XML becomes the state detail
					// and the writer is set to null, so nothing can be written after this point.
					// finishItem then names and checks the order.
					try {
						saxWriter.newLine();
						setStateDetail(saxWriter.getResult());
						saxWriter = null;
					} catch (SAXException e) {
						e.printStackTrace();
					}
					finishItem();
					forwardText(localName, text);
				}
				
			}

			/*
			 * @see com.torberel.core.metadata.MetadataReader#startElement(java.lang.String,
			 *      org.xml.sax.Attributes)
			 */
			public void onElementStart(String localName, Attributes atts) {
				// Reads each known element's attributes before echoing it. Indent 6 or 7 gives
				// prints, packages and package prints their nesting depth, and the item and its
				// services open without a leading newline.
				int indent = 5;
				if (localName.equals(PRINTS)) {
					initPrints(atts);
				} else if (localName.equals(PRINT)) {
					readPrint(atts);
					indent = 6;
				} else if (localName.equals(BILL_INFO)) {
					readBillTo(atts);
				} else if (localName.equals(SHIP_INFO)) {
					readShipTo(atts);
				} else if (localName.equals(SERVICE)) {
					readService(atts);
					indent = 0;
				} else if (localName.equals(PACKAGES)) {
					// Only creates the map when no prints element came first, so both sections
					// share one map and one pair of counters.
					if (products == null) {
						initPrints(atts);
					}
				} else if (localName.equals(PACKAGE)) {
					readPackage(atts);
					indent = 6;
				} else if (localName.equals(PACKAGE_PRINT)) {
					readPackagePrint(atts);
					indent = 7;
				}
				try {
					if(localName.equals(MARKET_ORDER_ITEM) || localName.equals(SERVICE)) {
					} else {
						saxWriter.newLine();
					}
					saxWriter.startIndentedElement(localName, atts, indent);
					
				} catch (SAXException e) {
					e.printStackTrace();
				}
				markOk();
			}

			/**
			 * Only the first prints or packages element creates the map and zeroes the counters. A
			 * print or package read before either of them would find products null in addProduct.
			 */
			private void initPrints(Attributes atts) {
				if (products == null) {
					products = new HashMap();
					standardCount = 0;
					customCount = 0;
				}
			}

			/**
			 * Starts a package as an OrderIndex and files it in the map under its name. The type
			 * must be singlepose, multipose or photoalbum; any other value, including a missing
			 * one, is stored as the unknown-type marker attribute.
			 */
			private void readPackage(Attributes atts) {
				
				currentPackage = new OrderIndex(
								studio, 
								getProject(),
								notes.getId());
				
				currentPackage.setPackageLabel(getString(atts, NAME, ""));
				currentPackage.setQuantity(getInt(atts, QTY, 0));
				currentPackage.setPrice(getDouble(atts, COST, 0.0));
				
				String type = getString(atts, TYPE, "");
				if(type != null 
					&& !"".equals(type)
					&& ("singlepose".equals(type) 
						|| "multipose".equals(type) 
						|| "photoalbum".equals(type))){
					currentPackage.addAttribute(type);
				}else{
					currentPackage.addAttribute("ERROR___UNKNOWN_PACKAGE_TYPE");
				}
				addProduct(currentPackage);
			}

			/**
			 * A print inside the current package. It is added to that package, not to the products
			 * map, yet it is still counted as standard or custom. Only a custom_size of exactly 1
			 * counts as custom here, while readPrint counts any non-zero value, so custom_size 2
			 * is standard inside a package but custom on its own.
			 */
			private void readPackagePrint(Attributes atts) {

				currentPrint = new StorefrontOrderPrint(
						studio,
						getProject(),
						notes.getId());
				
				currentPrint.addAttribute("prodattr-is-package-print");
				currentPrint.setPackageLabel(getString(atts, NAME, ""));
				((StorefrontOrderPrint)currentPrint).setCropTemplate(getString(atts, SIZE, ""));
				currentPrint.setQuantity(getInt(atts, QTY, 0));
				currentPrint.setPrice(getDouble(atts, COST, 0.0));
				((StorefrontOrderPrint)currentPrint).setCropType(getInt(atts, USER_CROP, 0));
				((StorefrontOrderPrint)currentPrint).setCropMaskName(getString(atts, CROP_DATA, ""));

				if (getInt(atts, CUSTOM_SIZE, 0) == 1) {
					currentPrint.addAttribute("prodattr-photographer-defined-product-present");
					customCount++;
				} else {
					standardCount++;
				}
				((OrderIndex)currentPackage).addItem(
						(StorefrontOrderPrint)currentPrint
				);
			}

			/**
			 * A print on its own, filed in the products map under its name.
			 */
			private void readPrint(Attributes atts) {
				
				currentPrint = new StorefrontOrderPrint(
						studio,
						getProject(),
						notes.getId());
				
				currentPrint.setPackageLabel(getString(atts, NAME, ""));
				((StorefrontOrderPrint)currentPrint).setCropTemplate(getString(atts, SIZE, ""));
				currentPrint.setQuantity(getInt(atts, QTY, 0));
				currentPrint.setPrice(getDouble(atts, COST, 0.0));
				((StorefrontOrderPrint)currentPrint).setCropType(getInt(atts, USER_CROP, 0));
				((StorefrontOrderPrint)currentPrint).setCropMaskName(getString(atts, CROP_DATA, ""));

				if (getInt(atts, CUSTOM_SIZE, 0) != 0) {
					currentPrint.addAttribute("prodattr-photographer-defined-product-present");
					customCount++;
				} else {
					standardCount++;
				}
				addProduct(currentPrint);
			}

			/**
			 * Adds a service, named by its code, to the print being read; with no open print the
			 * service is ignored.
			 */
			private void readService(Attributes atts) {
				if (currentPrint != null) {

					String code = getString(atts, CODE, "");
					String desc = getString(atts, DESCRIPTION, "");
					StorefrontProduct.StorefrontService service = currentPrint.new StorefrontService();
					service.setName(code);
					service.setDescription(desc);
					currentPrint.addService(service);

				}
			}

			/**
			 * Groups products under their package label and creates a set for the first one.
			 * Prints and packages with the same name share a set, and whether a duplicate is kept
			 * depends on StorefrontProduct's equals and hashCode.
			 */
			private void addProduct(StorefrontProduct product) {
				if (products.containsKey(product.getPackageLabel())) {
					((Set)products.get(product.getPackageLabel()))
							.add(product);
				} else {
					Set labelSet = new HashSet();
					labelSet.add(product);
					products.put(product.getPackageLabel(), labelSet);
				}
			}

			/**
			 * Each bill-info element replaces the earlier bill-to data; missing attributes become
			 * empty strings.
			 */
			private void readBillTo(Attributes atts) {

				billTo = new BillToInfo();

				billTo.setFirstName(getString(atts, BILL_FNAME, ""));
				billTo.setLastName(getString(atts, BILL_LNAME, ""));
				billTo.setAddress(getString(atts, BILL_ADDRESS, ""));
				billTo.setCity(getString(atts, BILL_CITY, ""));
				billTo.setState(getString(atts, BILL_STATE, ""));
				billTo.setZip(getString(atts, BILL_ZIP, ""));
				billTo.setPhone(getString(atts, BILL_PHONE, ""));
				billTo.setCountry(getString(atts, BILL_COUNTRY, ""));
				billTo.setEmail(getString(atts, BILL_EMAIL, ""));
			}

			private void readShipTo(Attributes atts) {

				shipTo = new ShipToInfo();

				shipTo.setFirstName(getString(atts, SHIP_FNAME, ""));
				shipTo.setLastName(getString(atts, SHIP_LNAME, ""));
				shipTo.setAddress(getString(atts, SHIP_ADDRESS, ""));
				shipTo.setCity(getString(atts, SHIP_CITY, ""));
				shipTo.setState(getString(atts, SHIP_STATE, ""));
				shipTo.setZip(getString(atts, SHIP_ZIP, ""));
				shipTo.setCountry(getString(atts, SHIP_COUNTRY, ""));
			}

			/**
			 * The name is the order number followed by each non-blank bill-to name, so order 1042
			 * with first name A and a blank last name gives No. 1042 A. billTo is read without a
			 * null check, so the item needs a bill-info element. Products are checked only when a
			 * project is set; otherwise the project flag is raised.
			 */
			private void finishItem() {
				if (isOk()) {
					/*
					 * Remove Import Error flag if set previously
					 */
					setFlag("Problem Importing Order into LP Digital Studio", false);
					/*
					 * Set Full Name
					 */
					String fullName = "No. " + getOrderNumber();
					if (billTo.firstName != null
							&& billTo.firstName.trim().length() > 0) {
						fullName += " " + billTo.firstName;
					}
					if (billTo.lastName != null
							&& billTo.lastName.trim().length() > 0) {
						fullName += " " + billTo.lastName;
					}
					setName(fullName);
					/*
					 * Validate Products if Project has been been opened in
					 * order to validate against it.
					 */
					if (getProject() != null) {
						validateProducts();
					} else {
						/*
						 * Error flag for Project Not Found.
						 */
						setFlag("Project Not Found", true);
					}
				} else {
					/*
					 * Set Import Error Flag
					 */
					setFlag("Problem Importing Order into LP Digital Studio", true);
				}
			}
		}

	}

	private StudioApplication studio;
	private MarketOrderData orderData;
	private OrderManagement storefront;
	private String projectName;
	private String storefrontId;
	/**
	 * Parsed once by the reader constructor and summed by getTotal.
	 */
	private double subtotal;
	private double salesTax;
	private double shipping;
	private boolean dirty = false;
	private boolean finished = false;
	private BillToInfo billTo;
	private ShipToInfo shipTo;
	/**
	 * Lab order built by loadDocument from the stored file path; it is null until then.
	 */
	private LabOrder orderDocument = null;
	
	public LabOrder getDocument(){
		return orderDocument;
	}
	
	public void setDocument(LabOrder document){
		orderDocument = document;
	}
	
	
	/**
	 * Billing details set through readBillTo. Every field starts empty, so getFullName with both
	 * names unset returns a single space.
	 */
	public class BillToInfo {
		private String firstName = "";
		private String lastName = "";
		private String address = "";
		private String city = "";
		private String state = "";
		private String zip = "";
		private String phone = "";
		private String country = "";
		private String email = "";
		public BillToInfo() {
		}
		void setFirstName(String val) {
			firstName = val;
		}
		void setLastName(String val) {
			lastName = val;
		}
		void setAddress(String val) {
			address = val;
		}
		void setCity(String val) {
			city = val;
		}
		void setState(String val) {
			state = val;
		}
		void setZip(String val) {
			zip = val;
		}
		void setPhone(String val) {
			phone = val;
		}
		void setCountry(String val) {
			country = val;
		}
		void setEmail(String val) {
			email = val;
		}
		public String getFullName(){
			return firstName + " " + lastName;
		}
		public String getFirstName() {
			return firstName;
		}
		public String getLastName() {
			return lastName;
		}
		public String getAddress() {
			return address;
		}
		public String getCity() {
			return city;
		}
		public String getState() {
			return state;
		}
		public String getZip() {
			return zip;
		}
		public String getPhone() {
			return phone;
		}
		public String getCountry() {
			return country;
		}
		public String getEmail() {
			return email;
		}	
	}
	
	/**
	 * Shipping details that follow the same rules as the bill-to data, without phone and email.
	 */
	public class ShipToInfo {
		private String firstName = "";
		private String lastName = "";
		private String address = "";
		private String city = "";
		private String state = "";
		private String zip = "";
		private String country = "";
		public ShipToInfo() {
		}
		void setFirstName(String val) {
			firstName = val;
		}
		void setLastName(String val) {
			lastName = val;
		}
		void setAddress(String val) {
			address = val;
		}
		void setCity(String val) {
			city = val;
		}
		void setState(String val) {
			state = val;
		}
		void setZip(String val) {
			zip = val;
		}
		void setCountry(String val) {
			country = val;
		}
		public final String getFirstName() {
			return firstName;
		}
		public final String getLastName() {
			return lastName;
		}
		public String getFullName(){
			return firstName + " " + lastName;
		}
		public String getAddress() {
			return address;
		}
		public String getCity() {
			return city;
		}
		public String getState() {
			return state;
		}
		public String getZip() {
			return zip;
		}
		public String getCountry() {
			return country;
		}
	}
	/**
	 * Starts at 1, which is STATE_NEW. The numbers are ordered, and isValid treats everything
	 * below STATE_MARKED_FOR_UPLOAD as still open.
	 */
	private int state = 1;
	public final static int STATE_NEW = 1;
	public final static int STATE_IMPORTING = 2;
	public final static int STATE_OPEN_PROJECT = 3;
	public final static int STATE_MARKED_FOR_UPLOAD = 4;
	public final static int STATE_UPLOADING = 5;
	public final static String STATE_PROPERTY = "OrderState";

	public int getState() {
		return state;
	}
	
	/**
	 * Notifies listeners under STATE_PROPERTY with the old and new numbers, so every state change,
	 * including resets, passes through here.
	 */
	public void setState(int state){
		int oldState = this.state;
		this.state = state;
		firePropertyChange(STATE_PROPERTY, new Integer(oldState), new Integer(
				state));
	}
	public void resetState(){
		setState(STATE_NEW);
	}

	/**
	 * Upload attempts after a lost connection stop at this count.
	 */
	private static final int MAX_RETRIES = 3;
	/**
	 * Only grows: after three calls to incrementRetryCount, isRetryLimitReached stays true for
	 * this object.
	 */
	private int retryCount = 0;

	public void setError(String flag, boolean value) {
		setFlag(flag, value);
	}

	/**
	 * An order marked for upload or uploading is left alone by a pass of the automation.
	 */
	public boolean isValid() {
		// This holds for NEW, IMPORTING and OPEN_PROJECT once the order is initialized.
		return isInitialized() && state < STATE_MARKED_FOR_UPLOAD;
	}

	public boolean isReadyForProcessing() {
		// True only while importing, after beginElement has marked the order initialized and no
		// error is flagged.
		return state == STATE_IMPORTING && isInitializedWithoutErrors();
	}

	/**
	 * Processed without errors or warnings and waiting for its upload; warnings pause it.
	 */
	public boolean isUploadPending() {
		return needsAttention() && isImportedCleanly();
	}

	public boolean isRetryLimitReached() {
		return retryCount >= MAX_RETRIES;
	}

	public void incrementRetryCount() {
		retryCount++;
	}

	/**
	 * Back to NEW, so the next pass starts the order again and re-checks its flags.
	 */
	public void refresh() {
		resetState();
	}

	/**
	 * Only an order the storefront has not been told of yet can be set to processed there.
	 */
	public boolean canSetProcessed() {
		return !isImported() && !isUploaded() && !isCleared();
	}

	public boolean canSetCleared() {
		// Unlike setting an order processed, clearing is still allowed after import, up to the
		// upload.
		return !isUploaded() && !isCleared();
	}

	/**
	 * Prints and packages, each counted by its quantity.
	 */
	public int getQuantity() {
		// Package prints are not map entries, so a package counts once by its own quantity. A
		// package of quantity 2 holding three prints, plus a print of quantity 4, gives 6.
		int count = 0;
		if (getProducts() != null) {
			for (Iterator sets = getProducts().values().iterator(); sets.hasNext();) {
				for (Iterator products = ((Set) sets.next()).iterator(); products.hasNext();) {
					count += ((StorefrontProduct) products.next()).getQuantity();
				}
			}
		}
		return count;
	}

	/**
	 * The lab order file of the processed order, kept URL-encoded where loadDocument and the
	 * ledger read it.
	 */
	public void setFilePath(String path) {
		// URLEncoder escapes separators and spaces, so /a b/c.xml is stored as %2Fa+b%2Fc.xml, and
		// loadDocument's UTF-8 decode restores it.
		setContactInfo(URLEncoder.encode(path, StandardCharsets.UTF_8));
	}

	/**
	 * Runs only for a NEW order; other states are ignored. It builds the reader, which reads the
	 * item's attributes at once, looks up the project, registers the order when the project file
	 * exists, and marks the order initialized only if the reader is ok. Any exception raises the
	 * import flag, returns the order to NEW and is rethrown as a TorbeRelException.
	 */
	void beginElement(String localName, Attributes atts,
			MetadataReader parent) throws TorbeRelException {

		try {
			if (getState() == STATE_NEW) {
				setState(STATE_IMPORTING);
				// The reader's constructor sets the project name used in the lookup below, so it
				// must run first.
				MetadataReader reader = orderData.newReader(localName, atts,
						parent);
				/*
				 * Try to find the Project in order to validate the products
				 * against it
				 */
				StudioProject project = (StudioProject) studio
						.getProjectManager().getProject(getProjectName());
				if (project != null) {
					setOrderPackage(project);
				}
				// registerActiveOrder opens the image project when needed and adds this order to
				// the shared map.
				if (getProject() != null && hasProjectFile()) {
					setFlag("Project Not Found", false);
					registerActiveOrder();
				} else {
					setFlag("Project Not Found", true);
				}
				if (!reader.isOk()) {
					setFlag("Problem Importing Order into LP Digital Studio", true);
					resetState();
				} else {
					setFlag("Problem Importing Order into LP Digital Studio", false);
					setInitialized(true);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			setFlag("Problem Importing Order into LP Digital Studio", true);
			resetState();
			throw new TorbeRelException(
					"Forcefully Exiting Storefront Order Automation via OMSemaphore...");
		}
	}
	
	/**
	 * Opens the project's images through the storefront console when they are not yet open. It
	 * then records this order against its project in ACTIVE_ORDERS, even when the project is null,
	 * and destroy relies on that map to decide when storage can be released.
	 */
	public synchronized void registerActiveOrder() throws Exception{
		if (getProject() != null){
			if(getProject().getImageProject() == null){
				if(getProject().openProject(storefront.console)){
					setFlag("Project Not Found", false);
				}else{
					setFlag("Project Not Found", true);
				}
				
			}
			
		}
		ACTIVE_ORDERS.put(this, getProject());
	}

	/**
	 * Starts a NEW order without building a reader. It sets IMPORTING, flags a missing project
	 * file, then checks the products, which may send the order back to NEW if none, or no standard
	 * ones, were found.
	 */
	public void startOrder() throws TorbeRelException{
		if (state == STATE_NEW) {
			setState(STATE_IMPORTING);
			/*
			 * Test for Project
			 */
			if (getProject() != null && hasProjectFile()) {
				setFlag("Project Not Found", false);
			} else {
				setFlag("Project Not Found", true);
			}
			validateProducts();
		}
		
	}

	public StudioProject getProject() {
		return (StudioProject) orderPackage;
	}

	/**
	 * Callers check getProject first; the file must both be set and exist on disk.
	 */
	private boolean hasProjectFile(){
		boolean found = false;
		File file = getProject().getProjectFile();
		if (file != null && file.exists()) {
			found = true;
		}
		return found;
	}

	public LabSystem getSettings() {
		if (getProject() != null) {
			return getProject().getLab();
		}
		return null;
	}
	
	/**
	 * Acts only on an imported order in OPEN_PROJECT. It opens the project if needed, decodes the
	 * path stored by setFilePath and builds the LabOrder from that file. An exception while
	 * loading resets the order to NEW, while a blank path or a missing file returns false and
	 * leaves the state alone.
	 */
	public boolean loadDocument() throws TorbeRelException{
		boolean loaded = false;
		try{
			if ((isImported() && getState() == STATE_OPEN_PROJECT)) {
				
				if(getProject() != null && getProject().getImageProject() == null){
					try{
						registerActiveOrder();
					}
					catch(Exception ex){
						resetState();
						throw new TorbeRelException("Open Project Haulted. Forcefully Exiting Storefront Order Automation...");
					}
				}
				if(getProject() != null && getProject().getImageProject() != null){
					Object stream = null;
					String path = getContactInfo();
					if(getContactInfo() != null && !"".equals(getContactInfo())){
						String decodedPath = URLDecoder.decode(path, "UTF-8");
						File orderFile = new File(decodedPath);
						if(orderFile != null && orderFile.exists()){
							LabOrder order = new LabOrder(orderFile, getProject().getImageProject());
							if(order != null){
								loaded = true;
								setDocument(order);
							}else{
								loaded = false;
							}
							
						}
					}
			        
				}
									
			} 
		}catch(UnsupportedEncodingException ex){
			ex.printStackTrace();
			resetState();
			loaded = false;
		}catch(Exception ex){
			ex.printStackTrace();
			resetState();
			loaded = false;
		}
		return loaded;
	}

	/**
	 * Returns the event-home attribute, held as the notes name.
	 */
	public String getLabName2() {
		return notes != null ? notes.getName() : null;
	}

	/**
	 * Returns the event-name attribute, held as the notes description.
	 */
	public String getLabAddress() {
		return notes != null ? notes.getDescription() : null;
	}

	public Double getSubtotal() {
		return new Double(subtotal);
	}

	public Double getSalesTax() {
		return new Double(salesTax);
	}

	public Double getShipping() {
		return new Double(shipping);
	}

	/**
	 * Sum of the three parsed amounts: a 20.00 subtotal, 1.60 tax and 5.00 shipping give 26.60,
	 * subject to double rounding.
	 */
	public Double getTotal() {
		double tot = subtotal;
		tot += salesTax;
		tot += shipping;
		return new Double(tot);
	}

	public Map getProducts() {
		return orderData.getProducts();
	}

	public int getStandardCount() {
		return orderData.getStandardCount();
	}

	public int getCustomCount() {
		return orderData.getCustomCount();
	}

	public Map getIssues() {
		return orderData.getIssues();
	}

	public void clearIssues() {
		orderData.clearIssues();
	}

	/**
	 * Looks up the lab by the project's lab id; without a project this throws
	 * NullPointerException.
	 */
	public Lab getCustomerAccount() {
		return LabRegistry.getInstance().getLab(
				getProject().getLabId());
	}
	
	public OrderManagement getStorefront(){
		return storefront;
	}

	public BillToInfo getBillTo() {
		return billTo;
	}

	public ShipToInfo getShipTo() {
		return shipTo;
	}

	public void setProjectName(String val) {
		this.projectName = val;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setStorefrontId(String val) {
		this.storefrontId = val;
	}

	public String getStorefrontId() {
		return storefrontId;
	}

	/**
	 * Needs a project; the name is passed unchanged to findPageByName.
	 */
	public ImageItem getProjectItem(String decaUuid) {
		ImageItem result = null;
		result = getProject().findPageByName(decaUuid);
		return result;
	}

	/**
	 * Orders match only by a non-empty order number, so an order with a null or empty number
	 * equals nothing, not even itself. HashMap removal from ACTIVE_ORDERS goes through this
	 * comparison.
	 */
	public boolean equals(Object val) {
		boolean result = false;

		if (val != null && val instanceof MarketOrder
				&& getOrderNumber() != null && !"".equals(getOrderNumber())) {
			String ownNumber = getOrderNumber();
			if (((MarketOrder) val).getOrderNumber() != null
					&& !"".equals(((MarketOrder) val).getOrderNumber())
					&& ownNumber.equals(((MarketOrder) val).getOrderNumber())) {
				result = true;
			}
		}
		return result;
	}
	
	
	/**
	 * Returns null until the order number has been read.
	 */
	public String toString(){
		return getOrderNumber();
	}
	
	
	/**
	 * Shared by all orders. It maps each registered order to its project, so several orders can
	 * use one opened project until the last of them is destroyed.
	 */
	private static Map ACTIVE_ORDERS = new HashMap();
	/**
	 * Frees the parsed data. Because orderData becomes null, getProducts, getIssues and the
	 * counters fail after this call. The order is removed from ACTIVE_ORDERS before the check, so
	 * only other orders keep the project's storage alive; getProject still works because it reads
	 * orderPackage, not orderData.
	 */
	public synchronized void destroy(){
		System.err.println("######### DESTROYING MARKETORDER "+getOrderNumber()+"#############");
		
		if(getProducts() != null){
			getProducts().clear();
		}
		stateDetail = null;
		if(orderData.saxWriter != null){
			orderData.saxWriter = null;
		}
		this.orderData = null;
		ACTIVE_ORDERS.remove(this);
		if(getProject() !=null && !ACTIVE_ORDERS.containsValue(getProject())){
			getProject().releaseStorage();
		}
	}


}

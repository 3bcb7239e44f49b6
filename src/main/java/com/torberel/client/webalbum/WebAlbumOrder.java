package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.LabOrder;
import com.torberel.client.OptionalPriceItem;
import com.torberel.client.group.AlbumImageGroup;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.webalbum.OrderErrors.OrderIncomplete;
import com.torberel.core.manage.order.OrderIndex;
import com.torberel.core.manage.order.OrderManagementPrefs;
import com.torberel.core.manage.order.StorefrontProduct;
import com.torberel.core.manage.order.StorefrontOrderPrint;
import com.torberel.core.manage.order.MarketOrder;
import com.torberel.core.studio.StudioProject;
import com.torberel.utils.AppSettings;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.OrderContext;
import com.torberel.utils.CropMask;
import com.torberel.utils.ImageItem;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebAlbumOrder extends LabOrder{

	private ImageMain imageMain = null;						// The Main TorbeRel Interface
	private ImageProject project = null;					// The Current Studio Project
	// A List of OrderImages, that keeps the link between the ImageItem in the studio
	// and the related orderID and LineItems/Quantities
	// Only set up on order download or rebuild
	private List orderImages = null;						
	private String orderKey = null;							// The WebAlbum Order Key
	private HashMap productSizesByName = null;				// Map of Sizes by Name or Reverse Name
	/**
	 * This holds the warning strings that loadAlbums returns, one per album page whose proof had
	 * an error message.
	 */
	private List albumIds = null;
	private MarketOrder order;
	private boolean includePhotoAlbums;
	
	// Used to build order on startup
	public WebAlbumOrder(ImageMain main, String orderIdString, 
		String orderFileName, String orderKey, boolean xIncludePhotoAltums) throws OrderIncomplete{
		// The number is computed before this order is added to the project, and it is passed to
		// super and also set explicitly.
		super(main.getCurrentProject().getOrderCount() + 1, orderFileName, main.getCurrentProject());
		setOrderNumber(main.getCurrentProject().getOrderCount() + 1);
		// This must run first, because loadOrderSources needs project and productSizesByName.
		initialize(orderKey, main.getCurrentProject(), xIncludePhotoAltums);
		
		// See if we need to add order to the OrderQueue.
		boolean addOrderToQueue = (orderFileName != null);
		
		String[] orderIds = splitOrderIds(orderIdString);

		loadOrderSources(orderIds);

		if (addOrderToQueue) {
			refreshOrder();
		}
		else {
			completeInProject();
		}

		// Shipping info and the server check run after the line items were submitted and saved. A
		// failure here throws with those project changes already made.
		applyShippingInfo(orderIds);

		ensureServersReachable(orderIds);
	}
	

	public WebAlbumOrder(String orderNumber, String xWebAlbumUrl, StudioProject xCurrentProject) {
		super(orderNumber, xCurrentProject.getImageProject());
		setOrderNumber(xCurrentProject.getImageProject().getOrderCount()+1);
		// A missing preference gives Boolean.valueOf(null), which is false.
		boolean tmpIncludePhotoAltums = Boolean.valueOf(OrderManagementPrefs.getGlobalPref("place-orders-on-photo-albums"));
		// The URL becomes orderKey, which resolveCropMask passes to loadCropMask.
		this.initialize(xWebAlbumUrl, xCurrentProject.getImageProject(), tmpIncludePhotoAltums);
	}

	private final void initialize(String xWebAlbumUrl, ImageProject xCurrentProject, boolean includePhotoAlbums)
	{		// Get currently open ImageMain
		imageMain = ImageMain.instance;
		
		// Set image project and order key
		project = xCurrentProject;
		orderKey = xWebAlbumUrl;
		
		// Get a Map of all current available sizes so we can make sure our
		// order has valid sizes.
		productSizesByName = buildSizeMap();
		albumIds = new ArrayList();
		
		this.includePhotoAlbums = includePhotoAlbums;
	}
	
	
	/**
	 * Builds OrderImages from a storefront order. Returns the order id, or null after marking an
	 * issue on the order when no printable image was found.
	 */
	public String buildOrder(MarketOrder xMarketOrder) throws OrderIncomplete
	{
		this.order = xMarketOrder;
		orderImages = new ArrayList();
		if(order.getProducts() != null && order.getProducts().size() > 0)
		{
			java.util.Collection collection = order.getProducts().values();
			Object[] productSets = collection.toArray();
			
			for(int i = 0; i < productSets.length; i++)
			{
				Object productSet = productSets[i];
				// Each value of getProducts must be a HashSet of StorefrontProduct, or the casts throw
				// ClassCastException.
				Object[] products = ((java.util.HashSet)productSet).toArray();
				for(int j = 0; j < products.length; j++)
				{
					StorefrontProduct orderProduct = (StorefrontProduct)products[j];
					// Photographer products are skipped. Package types other than the unknown
					// marker expand into their prints, and anything else must be a
					// StorefrontOrderPrint.
					if(orderProduct.hasPhotographerProduct()){
						// Photographer products are skipped
					}
					// arent in standard products
					else if(orderProduct.hasPackageType() && !orderProduct.getAttributes().contains("ERROR___UNKNOWN_PACKAGE_TYPE")) {
						// Standard Product
						if(!orderProduct.getAttributes().contains("photoalbum") || this.includePhotoAlbums){
						int orderQuantity = ((OrderIndex)orderProduct).getQuantity();
						Iterator iterator = ((OrderIndex)orderProduct).getItems().values().iterator();
						
						while(iterator.hasNext()){
							java.util.Set orderPrints = (java.util.Set)iterator.next();
							Iterator orderPrintsIterator = orderPrints.iterator();
							while(orderPrintsIterator.hasNext()){
								StorefrontOrderPrint print = (StorefrontOrderPrint)orderPrintsIterator.next();
								if(!print.hasPhotographerProduct()){
									ImageItem photo = print.getProject();
									// Each print gets its own OrderImage, even for the same photo.
									// submitLineItems then sums them through the existing
									// quantity.
									OrderImage orderImage = new OrderImage(photo, order.getOrderNumber());
									// A crop template not in the size map leaves size null, which
									// fails later in submitLineItems.
									OrderContext size = (OrderContext)productSizesByName.get(print.getCropTemplate());
							
									// Prints with no project image are dropped without a message.
									if((photo != null) && (orderImage != null)){
										List serviceNames = new ArrayList();
										List services = print.getStandardServices();
									
										if(services.size() > 0){
											Iterator serviceIterator = services.iterator();
											while(serviceIterator.hasNext()){
												StorefrontProduct.StorefrontService service = (StorefrontProduct.StorefrontService)serviceIterator.next();
												serviceNames.add(service.getName());
											}
										}		
										// The print quantity is multiplied by the package
										// quantity: 2 prints in a package ordered 3 times gives 6.
										OrderLineItem lineItem = new OrderLineItem(size,print.getQuantity()*orderQuantity, serviceNames);
										String cropMaskName = print.getCropMaskName();
										if((cropMaskName != null) && (!"".equals(cropMaskName))){
											lineItem.setCropRect(parseCropRect(cropMaskName));
											lineItem.setShared(print.hasCustomCrop());
										}
									
										orderImage.addLineItem(lineItem);
										orderImages.add(orderImage);
								
								}
							}
							}
						}
				} //photoalbum check
				}
					else{
						ImageItem photo = ((StorefrontOrderPrint)orderProduct).getProject();
						OrderImage orderImage = new OrderImage(photo, order.getOrderNumber());
						OrderContext size = (OrderContext)productSizesByName.get(((StorefrontOrderPrint)orderProduct).getCropTemplate());
								
								if((photo != null) && (orderImage != null)){
									List serviceNames = new ArrayList();
									List services = ((StorefrontOrderPrint)orderProduct).getStandardServices();
									
									if(services.size() > 0){
										Iterator iterator = services.iterator();
										while(iterator.hasNext()){
											StorefrontProduct.StorefrontService service = (StorefrontProduct.StorefrontService)iterator.next();
											serviceNames.add(service.getName());
										}
									}		
						
									OrderLineItem lineItem = new OrderLineItem(size,((StorefrontOrderPrint)orderProduct).getQuantity(), serviceNames);
									String cropMaskName = ((StorefrontOrderPrint)orderProduct).getCropMaskName();
									
									if((cropMaskName != null) && (!"".equals(cropMaskName))){
										lineItem.setCropRect(parseCropRect(cropMaskName));
										lineItem.setShared(((StorefrontOrderPrint)orderProduct).hasCustomCrop());
									}
									
									orderImage.addLineItem(lineItem);
									orderImages.add(orderImage);
								}
					}
				}
			}
		
		}
		
		String[] ordersIds = new String[1];
		ordersIds[0] = order.getOrderNumber();
		try{
		// Albums load even when no image was found, so their groups are added to the project
		// before the null return.
		albumIds = loadAlbums(ordersIds);
		}
		catch(OrderIncomplete xOI){
			xOI.detail="Problem Downloading Online Photo Album";
			xOI.printStackTrace();
			throw xOI;
		}

		// The issue text separates "products present but all skipped" from "no products at all".
		if(orderImages.size() == 0){
			order.resetErrorFlags();
			order.resetWarningFlags();
			
			if(order.getProducts() != null && order.getProducts().size() > 0){
				order.setFlag("No Standard Products Ordered", true);
			}
			else{
				order.setFlag("No Products were Found for This Order", true);
			}
			order.resetState();
			return null;
			
		}
		else{
			return order.getOrderNumber();
		}

	}

	// Reads the billing and shipping information of the first order and
	// stores it as the drop ship recipient of the current order.
	private void applyShippingInfo(String[] orderIds) throws OrderIncomplete {
		ArrayList shipAddrList = null;
		try
		{
			// Only the first order's billing list is used, even when several order ids were given.
			shipAddrList = WebAlbumConfig.getCustomerInfo(orderIds[0]);
			
		} catch (IOException xE) {
			throw new OrderIncomplete("There was a problem downloading the orders billing and shipping information");
		}

		Map dropShipRecipient = new HashMap();
		// get the shipping information and set that as the drop ship object
		dropShipRecipient.put("drop-ship-type", "storefront");	
		// Entries are positional "key=value" strings: 7 is email and 8 to 14 are first name, last
		// name, address, city, state, zip and phone. A list shorter than 15 throws
		// IndexOutOfBoundsException, and an entry without '=' stores null.
		dropShipRecipient.put("drop-ship-first-name", valueAfterEquals((String)shipAddrList.get(8)));
		dropShipRecipient.put("drop-ship-last-name", valueAfterEquals((String)shipAddrList.get(9)));
		dropShipRecipient.put("drop-ship-address-1", valueAfterEquals((String)shipAddrList.get(10)));
		dropShipRecipient.put("drop-ship-city", valueAfterEquals((String)shipAddrList.get(11)));
		dropShipRecipient.put("drop-ship-state", valueAfterEquals((String)shipAddrList.get(12)));
		dropShipRecipient.put("drop-ship-zip", valueAfterEquals((String)shipAddrList.get(13)));
		dropShipRecipient.put("drop-ship-phone", valueAfterEquals((String)shipAddrList.get(14)));
		dropShipRecipient.put("drop-ship-email", valueAfterEquals((String)shipAddrList.get(7)));

		// update the order, and do a save to ensure that it persists
		project.getCurrentOrder().addDropShipRecipient((HashMap)dropShipRecipient);
		project.getCurrentOrder().save();
	}

	private String valueAfterEquals(String tmpStr){
		// The split is at the first '=', so the value may itself contain '=': "note=a=b" gives
		// "a=b".
		int index = tmpStr.indexOf("=");
		if (index == -1) {
			return null;
		}
		return tmpStr.substring(index + 1);
	}

	// Downloads the images, sizes and albums of the given orders.
	private void loadOrderSources(String[] orderIds) throws OrderIncomplete {

		// Build the initial structure of OrderImages, which keep track of a single
		// ImageItem and the order it belongs to.
		orderImages = collectOrderImages(orderIds);
				
		// Build the image orders (pull the quantities of this image for the order)
		// Annotate the OrderImages with LineItems
		downloadImageSizes(orderImages);
				
		// Now download albums
		albumIds = loadAlbums(orderIds);
	}

	// Submit order
	public void refreshOrder() throws OrderIncomplete {

		// Once all the the StudioOrderItems (from the LineItems) are collected
		// and the crop masks for them set up, we can roll our own studio order.
		submitLineItems(orderImages, this);

		// addOrder's second argument is true only when there is no MarketOrder.
		File orderFile = project.addOrder(this,order==null);
		if(order!=null) {
			order.setFilePath(orderFile.getAbsolutePath());
		}
		project.saveProjectAsync();

		// We finally added the order if a new one is created
		if(order==null) {
			// Add this order to the OrderQueue
			imageMain.getEditPanel().getOrderPanel().setOrderList(this);
			imageMain.getEditPanel().getOrderPanel().refreshFields();
		}
		
		// Add this order to the order lab panel
		imageMain.getInvoicingPanel().onOrderAdded(this);
	}
	
	// Fill out order into current project order.
	public void completeInProject() throws OrderIncomplete {
		// Once all the the StudioOrderItems (from the LineItems) are collected
		// and the crop masks for them set up, we can roll our own studio order.
		submitLineItems(orderImages, project.getCurrentOrder());
		project.saveOrder(project.getCurrentOrder());
		project.saveProjectAsync();
	}
	
	public List getAlbumIds(){
		return albumIds;
	}
	
	// Orders from WebAlbum look like
	// orderid1|*|orderid2|*|orderid3
	private String[] splitOrderIds (String orders) {
		if (orders.indexOf("|*|") != -1){
			// StringTokenizer treats '|' and '*' each as a separate delimiter, not the
			// three-character sequence, and skips empty tokens. "a|*|b" gives {"a", "b"}, but an
			// id that itself holds '|' or '*' is split too.
			StringTokenizer tokens = new StringTokenizer(orders, "|*|");
			String[] orderIds = new String[tokens.countTokens()];
			int index = 0;
			while (tokens.hasMoreTokens()) {
				orderIds[index] = tokens.nextToken();
				index++;
			}
			return orderIds;
		} else{
			return new String[]{orders};
		}
	}
	// For all orderids in the order, find the project images that were ordered.
	// Uses the WebAlbumConfig to fetch the image counts and image names.
	private List collectOrderImages(String[] orderIds) throws OrderIncomplete {
		// Figure out a placeholder string for warning messages about download problems.
		String errBase = "Could not validate number of images in order.";		
		
		// This sums the counts over all orders, and -1 from any order aborts.
		int expectedNumber = 0;
		// Get number of images
		for (int i = 0; i < orderIds.length; i++) {
			// For each order in our order list, pull the count, if the 
			// count is -1 that indicates that something went wrong.
			int count = WebAlbumConfig.countOrderImages(orderIds[i],includePhotoAlbums);
			if (count == -1) {
				throw new OrderIncomplete(errBase);
			}
			expectedNumber += count;
		}

		// Get the actual image names from the orders
		HashMap orders = new HashMap();	// Map of orderId -> list
		int actualNumber = 0;
		try {
			for (int i = 0; i < orderIds.length; i++) {
				ArrayList orderImagesList = WebAlbumConfig.listOrderImages(orderIds[i],includePhotoAlbums);
				if (orderImagesList == null) {
					throw new OrderIncomplete(errBase);
				}
				actualNumber += orderImagesList.size();
				orders.put(orderIds[i], orderImagesList);
			}
		} catch (IOException e) {
			throw new OrderIncomplete(errBase);
		}

		// Make sure actual number downloaded correct
		if (actualNumber != expectedNumber) {
			throw new OrderIncomplete(errBase);
		}

		List orderImages = new ArrayList();

		// For each image in the order, find the ImageItem with the same name and
		// add an OrderImage (the destination ImageItem and the orderId) to the list.
		int orderIndex = 0;
		// HashMap iteration order, not the order of orderIds, decides the order of the images.
		for (Iterator i = orders.entrySet().iterator(); i.hasNext();) {
			// Go through each of the orders found and grab the key (orderId) and the value
			// (list of photo items)
			Map.Entry entry = (Map.Entry)i.next();
			for (Iterator j = ((ArrayList)entry.getValue()).iterator(); j.hasNext();) {
				// for each of the images found, find the destination imageitem that matches the
				// imageitem from the original order, based in image name.
				String imageName = (String)j.next();
				// The match is on the exact file name, and the first match wins when several
				// project images share a name.
				ImageItem photo = findPhotoByName(imageName);

				// The following exception should not be hit. It could be hit if
				// the user has deleted a photo from the project that was in the
				// order.
				if (photo == null) {
					throw new OrderIncomplete("Image is not in this project: " + imageName);
				}
				OrderImage orderImage = new OrderImage(photo, (String)entry.getKey());
				orderImages.add(orderImage);
			}
			orderIndex++;
		}

		return orderImages;
	}

	// Given the image name from the original order, find the image in the destination project
	// that has the same name.
	private ImageItem findPhotoByName(String imageName) {
		ImageItem photo = null;

		// This is a linear scan of every project image for each lookup, returning null when
		// nothing matches.
		for (Iterator i = project.getImageKeys().iterator(); i.hasNext();) {
			ImageItem current = project.getImageByKey((String)i.next());
			if (current.getFileName().equals(imageName)) {
				photo = current;
				break;
			}
		}

		return photo;
	}

	// For each OrderImage, download the sizes ordered for that image in that order
	// and add them as line items.
	private void downloadImageSizes(List orderImages) throws OrderIncomplete {
		try {
			for (Iterator i = orderImages.iterator(); i.hasNext();) {
				OrderImage orderImage = (OrderImage)i.next();
				String orderId = orderImage.getOrderId();
				String fileName = orderImage.getPhoto().getFileName();
				int expectedNumber = WebAlbumConfig.countImageSizes(orderId, fileName,includePhotoAlbums);

				// Each entry is a '=' separated record starting with size and quantity
				ArrayList orderSizes = WebAlbumConfig.listImageSizes(orderId, fileName,includePhotoAlbums,AppSettings.SIZE_MODE);

				// A null list and a count mismatch both abort the whole download, after the
				// records are logged to stderr.
				if (orderSizes != null && expectedNumber == orderSizes.size()) {
					addLineItems(orderImage, orderSizes);
				}
				else {
					// Problem
					System.err.println("Error downloading image's order: number of sizes downloaded different from expected number.");
					System.err.println("Order ID = " + orderId + ", Image = " + fileName);
					System.err.println("Expecting " + expectedNumber + " items, found " + (orderSizes == null ? "null" : ("" + orderSizes.size())) + ": ");
					if (orderSizes != null) {
						for (Iterator j = orderSizes.iterator(); j.hasNext();) {
							System.err.println(j.next().toString());
						}
					}
					throw new OrderIncomplete("Error downloading image's order: " + fileName + ", number of sizes downloaded different from expected number");
				}
			}
		}
		catch (IOException ioe) {
			throw new OrderIncomplete("Error downloading image's order", ioe);
		}

	}

	// fetch the albums of the orders and add them to the project; returns warnings
	private List loadAlbums(String orderIds[]) throws OrderIncomplete {
		List albumList = new ArrayList();
		for (int orderIndex = 0; orderIndex < orderIds.length; orderIndex++) {
			String orderId = orderIds[orderIndex];
			List orderAlbumList = downloadAlbumList(orderId);
			String orderName = "";
			try {
				// If the name cannot be fetched it stays "", and loading continues with an empty
				// name in the group title.
				orderName = WebAlbumConfig.getOrderName(orderId);
			} catch (IOException e) {
				e.printStackTrace();
			}
			for (Iterator i = orderAlbumList.iterator(); i.hasNext();) {
				String albumId = (String)i.next();
				albumList.addAll(loadAlbumPages(orderName, orderId, albumId));
			}
		}
		return albumList;
	}
	
	// for each album found in a order
	private List loadAlbumPages(String orderName, String orderId, String albumId) throws OrderIncomplete {
		List warnings = new ArrayList();
		
		List albumImageList = downloadAlbumImages(orderId, albumId);

		String base = "Album - " + orderName + 
			" (Order " + orderId + ", Album " + albumId + ")";	// Common part of group name
		
		// Group that holds the album's pages
		ImageGroup imageGroup = new AlbumImageGroup(base, project, albumImageList.size());

		int pageNumber = 1;		// For keeping track of warnings
		for (Iterator i = albumImageList.iterator(); i.hasNext();) {
			String albumImage = (String)i.next();
			// Same delimiter rule as splitOrderIds. Each record must hold at least a file name and
			// a sequence. An optional third token is the proof error message.
			StringTokenizer st = new StringTokenizer(albumImage, "|*|");
			String fileName = st.nextToken();
			String sequence = st.nextToken();
			String errorMessage = null;
			if (st.hasMoreTokens()) {
				// Error message
				errorMessage = st.nextToken();
			}
			

			ImageItem photo = findPhotoByName(fileName);
			if (photo == null) {
				// The following exception should not be hit. It could be hit if
				// the user has deleted a photo from the project that was in the
				// album.
				throw new OrderIncomplete("Could not find image from album in project: " + fileName);
			}
			
			// Add warning if proof couldn't be generated
			if (errorMessage != null && errorMessage.length() > 0) {
				// The page number counts records in download order, not the album sequence number.
				warnings.add("Album " + albumId + ", Page " + pageNumber + ": " + fileName);
			}

			try {
				imageGroup.insertImage(photo, false, Integer.parseInt(sequence)-1);	// Webalbum sequence numbers start at 1, the ImageGroup is 0 based
				pageNumber ++;
			}
			catch(NumberFormatException nfe) {
				throw new OrderIncomplete("Invalid sequence number for image in album: " + fileName);
			}
		}
		// now put this group on the project.
		project.addGroup(imageGroup);
		project.saveProjectAsync();
		return warnings;
	}

	// Albums are returned to us based off the albums that are tied to
	// a single order. Each album that the order is a part of is returned
	// in turn.
	private List downloadAlbumList(String orderid) throws OrderIncomplete {
		String errorMessage = "Error while downloading albums:  ";
		List albumList = new ArrayList();
			int expectedNumber = WebAlbumConfig.countAlbums(orderid);
			
			// Get the list
			if(expectedNumber != 0){
				try{
					albumList = WebAlbumConfig.listAlbums(orderid);
				}
				catch(IOException IO_Exception){
					throw new OrderIncomplete(errorMessage + IO_Exception);
				}
				if(expectedNumber != albumList.size()){
					throw new OrderIncomplete(errorMessage + "mismatch in number of albums downloaded");
				}
			}
		return albumList;
	}
	
	// Fetch the IDs of all images that appear on a specific Album
	private List downloadAlbumImages(String orderId, String albumId) throws OrderIncomplete {
		String errorMessage = "Error while downloading images for an album:  ";
		
		List albumImageList = new ArrayList();

			int expectedNumberOfAlbumImages = WebAlbumConfig.countAlbumImages(orderId, albumId);
			
			// Get the list
			if(expectedNumberOfAlbumImages != 0){
				try{
					albumImageList = WebAlbumConfig.listAlbumImages(orderId, albumId);
				}
				catch(IOException IO_Exception){
					throw new OrderIncomplete(errorMessage + IO_Exception);
				}
				if(expectedNumberOfAlbumImages != albumImageList.size()){
					throw new OrderIncomplete(errorMessage + "mismatch in number of images downloaded");
				}
			}
		return albumImageList;
	}
	

	// Add a line item to the OrderImage for each size record downloaded
	// for that image.
	private void addLineItems(OrderImage orderImage, ArrayList orderSizes) throws OrderIncomplete {
		try {
			for (Iterator i = orderSizes.iterator(); i.hasNext();) {
				String orderSize = (String)i.next();
				// A record looks like "4x6=2=x:0.1,y:0,w:0.5,h:1=1=Retouch": size, quantity, crop
				// rect, shared flag, then services. Meaning depends only on position, and
				// StringTokenizer skips empty fields, so an empty field shifts later values one
				// place left. A size name missing from the map leaves size null, which
				// submitLineItems reports.
				StringTokenizer st = new StringTokenizer(orderSize, "=");



				int tokenIndex = 0;	// Position of the value in the record
				OrderLineItem lineItem  = new OrderLineItem();
				List extras = new ArrayList();

				while (st.hasMoreTokens()) {
					String value = st.nextToken();
					switch (tokenIndex) {
						case 0: // size name
							lineItem.setSize((OrderContext)productSizesByName.get(value));
							break;
						case 1: // quantity
							lineItem.setQuantity(Integer.parseInt(value));
							break;
						case 2: // CROP_RECT info if exists, is found in this position
							lineItem.setCropRect(parseCropRect(value));
							break;
						case 3: // whether the crop is shared
							// Only the exact value "1" counts as shared.
							lineItem.setShared(value.equals("1") ? true : false);
							break;
						default: 
							// Whatever has been left over, is assumed to be enterprise services
							extras.add(value);
							break;
					}
					tokenIndex++;
				}

				lineItem.setExtraValues(extras);
				orderImage.addLineItem(lineItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new OrderIncomplete("Problem generating order.");
		}
	}

	public static Rectangle2D parseCropRect(String cropRect) {
		Rectangle2D.Double rect = null;

		// A value of "0" means no crop rect.
		if(cropRect != null && !cropRect.equals("0")){
			double x = 0.0;
			double y = 0.0;
			double w = 0.0;
			double h = 0.0;
			// The format is key:value pairs separated by ',' or ':'. For example,
			// "x:0.1,y:0.2,w:0.5,h:0.5" gives (0.1, 0.2, 0.5, 0.5). Keys left out stay 0 and
			// unknown keys are read but ignored. A key with no value throws
			// NoSuchElementException, and a non-number throws NumberFormatException.
			StringTokenizer st = new StringTokenizer(cropRect, ":,");
			while (st.hasMoreTokens()) {
				// Each key is followed by its numeric value
				String curToken = st.nextToken();
				double value = Double.parseDouble(st.nextToken());
				if (curToken.equals("x")) {
					x = value;
				}
				else if (curToken.equals("y")) {
					y = value;
				}
				else if (curToken.equals("w")) {
					w = value;
				}
				else if (curToken.equals("h")) {
					h = value;
				}
			}
			rect = new Rectangle2D.Double(x, y, w, h);
		}
		return rect;
	}

	private void submitLineItems(List orderImages, LabOrder xCurrentOrder) throws OrderIncomplete {
		// At this point we have a half built list of orderItems, these contain
		//	WebAlbumCatalog sizes
		// We have a list of destination orderImages, with a corresponding
		//	WebAlbumCatalog OrderID
		// Build up the Local Digital Studio Orders/Crop masks..
		for (Iterator i = orderImages.iterator(); i.hasNext();) {
			OrderImage orderImage = (OrderImage)i.next();
			ImageItem photo = orderImage.getPhoto();
			List lineItems = orderImage.getLineItems();

			for (Iterator j = lineItems.iterator(); j.hasNext();) {
				OrderLineItem lineItem = (OrderLineItem)j.next();
				List extraInfo = lineItem.getExtraValues();
				OrderContext size = lineItem.getSize();

				// The following exception should not be hit. It could be hit if
				// the user has deleted a LabSize from the sets that was in the
				// order.
				if (size == null) {
					// Submission stops at the first line item without a size. Quantities already
					// added for earlier items stay on the order.
					String detailMessage = null;
					if (this.order == null) {
						detailMessage = "Could not find image size associated with order!";
					}
					else {
						detailMessage = "When downloading order #" + this.order.getOrderNumber() + ", " +
							" there were image sizes that cannot be found. This order will have to be imported manually.";
					}
					OrderIncomplete oi = new OrderIncomplete(detailMessage);
					oi.detail = "Your Lab's Catalog is Missing Required Products";
					throw oi;
				}
				// get crop template
				CropMask cropMask = resolveCropMask(xCurrentOrder, photo, lineItem);

				// Add the qty onto the order
				xCurrentOrder.addQuantityAndNotify(photo, cropMask, size, lineItem.getQuantity() + xCurrentOrder.getCropSizeQuantity(photo, cropMask, size), false);

				// Fill out enterprise services
				for (Iterator k = extraInfo.iterator(); k.hasNext();) {
					String orderedItem = (String)k.next();
					if (orderedItem != null) {

						// With prefixed keys, a service is stored by photo prefix, mask id and
						// size code. Otherwise it is keyed by prefix and mask id joined, e.g. "P"
						// and 7 give "P7". The one-argument URLDecoder.decode uses the platform
						// default charset.
						if (project.getLab().usesNewFormat()) {
							xCurrentOrder.putCropServiceAndNotify(photo.getKey(), String.valueOf(cropMask.getId()), size.getKey(), URLDecoder.decode(orderedItem), false);
						}
						else {
							xCurrentOrder.setImageServicesAndNotify(photo.getKey() + cropMask.getId(), URLDecoder.decode(orderedItem), false);
						}

					}
				}
			}
		}
	}


	// Translate from one rect to another rect
	public static Rectangle2D mapCropRect(Rectangle2D rect1, Rectangle2D rect2, Rectangle2D rect3) {
		// find the relative position of rect3 inside rect1
		double x = (rect3.getX() - rect1.getX()) / rect1.getWidth();
		double y = (rect3.getY() - rect1.getY()) / rect1.getHeight();

		// interpolate the same rect against rect2
		return new Rectangle2D.Double(rect2.getX() + x * rect2.getWidth(),
									  rect2.getY() + y * rect2.getHeight(),
									  rect3.getWidth() * rect2.getWidth() / rect1.getWidth(),
									  rect3.getHeight() * rect2.getHeight() / rect1.getHeight());
	}

	private CropMask resolveCropMask(LabOrder xCurrentOrder, ImageItem photo,OrderLineItem xLineItem)
	throws OrderIncomplete
	{
		try {
			CropMask resolvedCropMask = null;
			OrderContext size = xLineItem.getSize();
			// Read in the master cropmask from the file location
			// If the master is cropped exactly at the photographers final
			// size, or 1:1 then it should always point to the native mask.
			CropMask cropMask = MaskLoader.loadMask(orderKey, photo, project.getProjectDir());
			// A scale of exactly 1.0 forces type 3. A type-3 master with any other scale becomes
			// type 1 when the aspect ratio is at least 0.999999 and type 2 otherwise. The
			// tolerance lets a ratio that rounding puts just under 1 take the same branch as 1.
			if (cropMask.getType() == 3 && size.getAspectRatio() != 1.0) {
				if (photo.getAspectRatio() >= 0.999999)
					cropMask.setCropType(1);
				else
					cropMask.setCropType(2);
			} else if (size.getAspectRatio() == 1.0) {
				cropMask.setCropType(3);
			}

			Rectangle2D cropRect = xLineItem.getCropRect();
			int flags = 0;
			// if no custom crop present, generate only one crop mask per photo/template pair
			Dimension actualSize = photo.getRotatedSize();
			double[] fixedFit = {actualSize.getWidth(), actualSize.getHeight()};

			if (cropRect != null) {
				// create a new mask with the same LabOrder and assign it the custom crop info
				Dimension reducedSize = photo.getReducedSize();
				Rectangle2D.Double defaultBounds = new Rectangle2D.Double(0, 0, 1, 1);
				// The custom crop arrives in unit-square coordinates and is mapped into the master
				// mask's bounds.
				Rectangle2D newBounds = mapCropRect(defaultBounds, cropMask.getBounds(), cropRect);

				// The pixel size is the mapped fraction of the reduced image. For example, a width
				// of 0.25 on a 1600-pixel reduced width gives 400.
				CropMask newMask = new CropMask(new Rectangle2D.Double(0, 0, 1, 1), -1, 6);
				newMask.setCropRect(newBounds);

				photo.addCropMask(newMask);

				// Flags: 0 for the default mask, 1 for a custom crop, 2 for a shared custom crop.
				flags = xLineItem.isShared() ? 2 : 1;
				cropMask = newMask;
			} else {
				// default crop
				CropMask.fitToSize(size.getAspectRatio(), cropMask.getScale(), fixedFit, cropMask, false);
				// make sure an order mask is added
				if(photo.getCropMasksFor(xCurrentOrder).size() == 0) {
					photo.addCropMask(photo.createDefaultMask(AppSettings.getDefaultAspectRatio()));
				}

				// get all non default crop masks, and check if one matches
				if (xLineItem.getExtraValues().size() > 0) {
					ArrayList customCrops = photo.getCropsFor(xCurrentOrder, 4);
					for (Iterator i = customCrops.iterator(); i.hasNext();) {
						CropMask current = (CropMask)i.next();
						if(xCurrentOrder.getImageService(photo.getKey() + current.getId()) == null) {
							if (current.getBounds().equals(cropMask.getBounds())) { // set bounds, not crop rect b/c crop rect can be out of order
								resolvedCropMask = current;
								photo.saveChanges();
								return resolvedCropMask;
							} else {
								if(xCurrentOrder.getQuantitiesForCrop(photo, current).size() == 0) {

									int cropType = cropMask.getType();
			
									// Sets the crop type based off what the photographer desires
									// Prevent the crop mask from going native if the photog did not
									// want it.
									if(size.getAspectRatio() == 1.0) {
										cropType = 3;
									}

									if (cropMask.getType() == 3 && size.getAspectRatio() != 1.0) {
										if (photo.getAspectRatio() >= 0.999999)
											cropType = 1;
										else
											cropType = 2;
									}

									// Reset
									current.setCropType(cropType);

									current.setCropRect(cropMask.getBounds());
									current.setCropRect(cropMask.getBounds());	// in case size changed
									CropMask.fitToSize(size.getAspectRatio(), cropMask.getScale(), fixedFit, current, false);

									resolvedCropMask = current;
									photo.saveChanges();
									return resolvedCropMask;
								}
							}
						}
					}
				} else {
					// Without services, each line item adds its own copy of the master mask read
					// from file.
					cropMask = cropMask.copy();
					if(size.getAspectRatio() == 1.0) {
						cropMask.setCropType(3);
					}
				}

				// new cropmask - reset quantities, order belongs to this order number and is enterprise
				cropMask.reset();
				cropMask.setOwner(xCurrentOrder.getOrderNumber());
				cropMask.setMode(4);
				photo.addCropMask(cropMask);
				photo.saveChanges();
			}

			resolvedCropMask = cropMask;
			resolvedCropMask.setFlags(flags);
			return resolvedCropMask;
		} catch (Exception e) {
			System.err.println(" ERROR CREATING WEB CROP MASK " + e);
			e.printStackTrace();
			OrderIncomplete oi = new OrderIncomplete("Missing local Digital Studio crop masks.");
			oi.detail = "Your Project is Missing Crop Masks";
			throw oi;
		}

	}
	
	// Note that we make note of both the sizeString and the reverse name here,
	// since WebAlbum may name a size with its dimensions in either order.
	private HashMap buildSizeMap() {
		ArrayList currentSizes = imageMain.getCurrentLab().getPrintSizes();
		HashMap sizeMap = new HashMap();
		for (Iterator i = currentSizes.iterator(); i.hasNext();) {
			OrderContext size = (OrderContext)i.next();
			String sizeName = size.getDescription();
			// A later size whose name or reversed name equals an earlier key replaces it. A square
			// name such as "5x5" writes the same key twice.
			sizeMap.put(sizeName, size);
			sizeMap.put(reverseDimensions(sizeName), size);
		}
		return sizeMap;
	}

	public static void ensureServersReachable(String[] orderIds) throws OrderIncomplete {
	
		try {
			for (int i = 0; i < orderIds.length; i++) {
				// This stops at the first order whose server check throws IOException.
				WebAlbumConfig.checkServer(orderIds[i]);
			}
		} catch (IOException e) {
			OrderIncomplete oi = new OrderIncomplete("Server connection problem.");
			oi.detail = "Internet Connection Could Not be Established";
			throw oi;
		}
	}

	public static String reverseDimensions(String sizeString) {
		String width = sizeString.substring(sizeString.indexOf("x") + 1);
		// Size names must contain 'x'. Without one, indexOf returns -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException, which aborts buildSizeMap. The split is at the first
		// 'x', so "4x6" gives "6x4".
		String height = sizeString.substring(0, sizeString.indexOf("x"));
		return width + "x" + height;
	}

	public int getTotalImages() {
		int total = 0;
		Collection data = imageQuantities.values();
		for (Iterator i = data.iterator(); i.hasNext();) {
			ImageOrder imageOrder = (ImageOrder)i.next();
			if (imageOrder != null) {
				for (Iterator j = imageOrder.getQuantities().iterator(); j.hasNext();) {
					ImageOrder.Qty qty = (ImageOrder.Qty)j.next();
					// The quantity is multiplied by the crop set's multiplier: quantity 3 with
					// multiplier 2 counts 6. Sizes without a crop set count once each, and null
					// entries are skipped.
					OptionalPriceItem cropSet = project.findCropSet(qty.size.getKey());
					if (cropSet != null)
						total += (qty.quantity * cropSet.getWeight());
					else
						total += qty.quantity;
				}
			}
		}
		return total;
	}

// ---------------------------------- INNER CLASS OrderImage ----------------------------------

	// A project image together with the order it came from and its line items
	private static class OrderImage {
		private ImageItem photo = null;
		private String orderId = null;
		private List lineItems = null;

		/**
		 * lineItems starts empty and is never null.
		 */
		public OrderImage(ImageItem photo, String orderId) {
			this.photo = photo;
			this.orderId = orderId;
			this.lineItems = new ArrayList();
		}
		public ImageItem getPhoto() {
			return this.photo;
		}
		public String getOrderId() {
			return this.orderId;
		}
		public void addLineItem(OrderLineItem lineItem) {
			lineItems.add(lineItem);
		}
		public List getLineItems(){
			return lineItems;
		}
		public String toString() {
			return photo.toString();
		}
	}

// ---------------------------------- INNER CLASS OrderLineItem ----------------------------------

	// A line item is a combination of:
	//  LabSize
	//	Quantity
	//  Extra values (enterprise services), crop rect and shared flag
	private static class OrderLineItem {
		private OrderContext size = null;
		private int quantity = 0;
		private List extraValues = null;
		private Rectangle2D cropRect = null;
		private boolean shared = false;

		/**
		 * The defaults are a null size, quantity 0 and an empty extras list; addLineItems fills
		 * them in.
		 */
		public OrderLineItem() {
			this(null, 0, new ArrayList());
		}

		public OrderLineItem(OrderContext size, int quantity, List extraValues) {
			this.size = size;
			this.quantity = quantity;
			this.extraValues = extraValues;
		}

		public OrderContext getSize() {
			return size;
		}
		public void setSize(OrderContext size) {
			this.size = size;
		}

		public int getQuantity() {
			return quantity;
		}
		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}

		public List getExtraValues() {
			return extraValues;
		}
		public void setExtraValues(List extraValues) {
			this.extraValues = extraValues;
		}

		public Rectangle2D getCropRect() {
			return cropRect;
		}
		public void setCropRect(Rectangle2D cropRect) {
			this.cropRect = cropRect;
		}

		public boolean isShared() {
			return shared;
		}
		public void setShared(boolean shared) {
			this.shared = shared;
		}
	}
	
	@Override
	protected void appendDropShipping(Document orderXmlDocument, Element node) {
		// Both the global preference and the storefront's pricing setting must allow drop
		// shipping; a missing preference counts as false.
		if(!Boolean.valueOf(OrderManagementPrefs.getGlobalPref("is-drop-shipping-enabled"))){
			return;
		}
		if((order != null) && (order.getStorefront().getSettings().isDropShip())){
			MarketOrder.BillToInfo billToInfo = order.getBillTo();
			MarketOrder.ShipToInfo shipToInfo = order.getShipTo();
			// If either the bill-to or the ship-to info is missing, nothing is appended.
			if(shipToInfo == null || billToInfo == null){
				return;
			}
			Map<String, String> orderDropShipRecipient = new HashMap<String, String>();
			// get the shipping information and set that as the drop ship object
			orderDropShipRecipient.put("drop-ship-type", "storefront");	
			orderDropShipRecipient.put("drop-ship-first-name", shipToInfo.getFirstName());
			orderDropShipRecipient.put("drop-ship-last-name", shipToInfo.getLastName());
			orderDropShipRecipient.put("drop-ship-address-1", shipToInfo.getAddress());
			orderDropShipRecipient.put("drop-ship-city", shipToInfo.getCity());
			orderDropShipRecipient.put("drop-ship-state", shipToInfo.getState());
			orderDropShipRecipient.put("drop-ship-zip", shipToInfo.getZip());
			// Phone and email come from bill-to and the rest from ship-to.
			orderDropShipRecipient.put("drop-ship-phone", billToInfo.getPhone());
			orderDropShipRecipient.put("drop-ship-email", billToInfo.getEmail());
			
			// This produces drop-shipping-info, containing drop-shipping-recipient, with one child
			// per map entry.
			Element recipNode = orderXmlDocument.createElement("drop-shipping-info");
			Element dsNode = orderXmlDocument.createElement("drop-shipping-recipient");

			// Insert the drop ship recipient into the XML document
			XmlUtils.appendMapAsChildren(orderXmlDocument, dsNode, orderDropShipRecipient);

			recipNode.appendChild(dsNode);
			node.appendChild(recipNode);
		}
	}
	
	@Override
	protected void readDropShipping(Document doc) {
		if(!Boolean.valueOf(OrderManagementPrefs.getGlobalPref("is-drop-shipping-enabled"))){
			return;
		}
		if((order != null) && (order.getStorefront().getSettings().isDropShip())){
			Map<String, String> purchaseOrderDropShipRecipient = new HashMap<String, String>();
			MarketOrder.ShipToInfo shipToInfo = order.getShipTo();
			// get the shipping information and set that as the drop ship object
			purchaseOrderDropShipRecipient.put("drop-ship-type", "storefront");	
			purchaseOrderDropShipRecipient.put("drop-ship-first-name", shipToInfo.getFirstName());
			purchaseOrderDropShipRecipient.put("drop-ship-last-name", shipToInfo.getLastName());
			purchaseOrderDropShipRecipient.put("drop-ship-address-1", shipToInfo.getAddress());
			purchaseOrderDropShipRecipient.put("drop-ship-city", shipToInfo.getCity());
			purchaseOrderDropShipRecipient.put("drop-ship-state", shipToInfo.getState());
			purchaseOrderDropShipRecipient.put("drop-ship-zip", shipToInfo.getZip());
			purchaseOrderDropShipRecipient.put("drop-ship-phone", order.getBillTo().getPhone());
			purchaseOrderDropShipRecipient.put("drop-ship-email", order.getBillTo().getEmail());
			// Each call adds another entry to the inherited recipient list.
			dropShipRecipients.add(purchaseOrderDropShipRecipient);
		}
	}
}

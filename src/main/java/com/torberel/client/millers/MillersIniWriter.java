package com.torberel.client.millers;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.OptionalPriceItem;
import com.torberel.client.LabOrder;
import com.torberel.client.album.flush.TemplateEditor;
import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.client.album.flush.FrameLayer;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.ImageSlot;
import com.torberel.client.album.flush.PlacedImage;
import com.torberel.client.album.flush.ShadowLayer;
import com.torberel.client.album.flush.TemplateFiles;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.client.album.flush.TextLayer2;
import com.torberel.utils.AutoCropUtils;
import com.torberel.utils.CropMask;
import com.torberel.utils.Lab;
import com.torberel.utils.AppSettings;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.OrderContext;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.order.OrderOption;
import com.torberel.utils.order.OrderResult;
import com.torberel.utils.order.OrderService;
import com.torberel.utils.ImageItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

import org.w3c.dom.Element;

/**
 * Writes one order as a CRLF-separated ini file: an [OrderInfo] header, then one [ImageInfoN]
 * block per selected image with ordered sizes, and for composites one [ImageInfoNPrintPNodeK]
 * section per drawn node. Counters and offsets are kept on the instance between calls, so one
 * instance writes one file at a time.
 */
public class MillersIniWriter {
	/** Section header for order information: "[OrderInfo]" */
	private static final String orderInfoSection = "[OrderInfo]";
	
	// Order information :
	
	/** the key/value for the OrderID */
	private static final String orderIdKey = "OrderID";
	/** the key/value for the Identity ID */
	private static final String identityIdKey = "Identity_ID";
	/** key/value for the Miller's ID */
	private static final String millersIdKey = "MillersID";
	/** key/value for the Customer ID */
	private static final String customerIdKey = "CustomerID";
	/** Drop shipping Customer Name */
	private static final String customerNameKey = "dsCustomerName";
	/** Drop shipping Address1 */
	private static final String address1Key = "dsAddress1";
	/** Drop shipping Address2 */
	private static final String address2Key = "dsAddress2";
	/** Drop shipping City */
	private static final String cityKey = "dsCity";
	/** Drop shipping State */
	private static final String stateKey = "dsState";
	/**Drop shipping  Zip code */
	private static final String zipKey = "dsZip";	
	/** Order description */
	private static final String orderDescriptionKey = "OrderDescription";
	/** number of image info blocks */
	private static final String imageInfoBlockCountKey = "NumberOfImageInfoBlocks";
	/** Date Created block */
	private static final String dateCreatedKey = "DateCreated";
	/** Date Modified */
	private static final String modifiedDateKey = "ModifiedDate";
	/** Order status */
	private static final String orderStatusKey = "OrderStatus";
	/** Processed status */
	private static final String processedKey = "Processed";		
	/** Seperates a key value pair */
	private static final String keyValueSeparator = "=";
	/** prefixes information of an image in the image ini file */
	private static final String imageInfoPrefix = "[ImageInfo";
	// closing bracket for : [ImageInfo#Print#Node#]
	private static final String closeBracket = "]";
	/** EOL character */
	private static final String lineEnd = "\r\n";
	
	/** amount of different print sizes */
	private static final String printSizeCountKey = "NumberOfPrintSizes";
	/** key for the images file name */
	private static final String imageNameKey = "ImageName";
	/** key prefix for a print size of an image */
	private static final String printSizeKey = "PrintSize";
	/** prefix for the color */
	private static final String colorKey = "Color";
	/** key value for quantity.  */
	private static final String qtyKey = "Qty";
	/** key for the images unit crop location*/
	private static final String unitCropKey = "UnitCrop";
	/** key for the rotation of the image */
	private static final String rotationKey = "Rotation";
	/** key for the retouch notes */
	private static final String retouchKey = "Retouch";
	/** Indicate the orders source */
	private static final String orderSourceLine = "OrderSource=Acme";

	// Order option key values in the ini file
	public static final String uniqueIdKey = "UniqueID";
	public static final String orderIdLabel = "OrderID";
	public static final String addressKey = "address";
	public static final String portKey = "port";
	public static final String logoPositionKey = "LogoPosition";
	private static final String imageHeightKey = "ImgHeight";
	private static final String imageWidthKey = "ImgWidth";
	private static final String versionKey = "Version";
	private static final String canvasTypeKey = "TypeCanvas";

	/**
	 * Template pixels per inch: an 8 inch template edge becomes 2000 pixels. formatRectArea
	 * divides by the same 250 to turn node rectangles back into inches.
	 */
	private static final double scale = 250.f;
	
	
	private LabOrder order = null;
	private File outputFile = null;
	private MillersOrderSettings orderData = null;
	private ImageProject project = null;
	
	/**
	 * Set in writeHeader and read while the image blocks are written, so writeHeader has to run
	 * before writeImages.
	 */
	private boolean blackAndWhite = false;
	
	public MillersIniWriter(LabOrder order, MillersOrderSettings orderData, File outputFile, ImageProject project) {
		this.order = order;
		this.orderData = orderData;
		this.outputFile = outputFile;
		this.project = project;
	}

	/**
	 * Writes the ini file, returns true on success.  
	 * This method will create/throw away a writer and call the writeHeader and writeImages functions to do all of the writing.
	 * @return true on success, false on failure.
	 */
	public boolean writeFile() {
		// Each absent input returns false before the output file is opened, so no file is created
		// or truncated.
		if (order == null) {
			return false;
		}
		if (orderData == null) {
			return false;
		}
		if (outputFile == null) {
		    return false;
		}
		OutputStreamWriter writer = null;
		//create writer
		try {
			// FileWriter truncates an existing file and encodes with the platform default charset.
			writer = new FileWriter(outputFile);
		} catch (Exception e) {
			System.err.println(" THERE WAS AN ERROR CREATING THE OUTPUT STREAM FOR MILLERS INI FILE " + e);
			// Deletes the output file so a failed run leaves no partial file behind.
			FileUtils.deleteFile(outputFile);
			return false;
		}
		if (writer == null) {
			return false;
		}
		// write header
		if (!writeHeader(writer)) {
			try {
				writer.close();
			} catch (Exception e) {}
			FileUtils.deleteFile(outputFile);
			return false;
		}
		// write images
		if (!writeImages(writer)) return false;
		try {
			// close
			writer.flush();
			writer.close();
		} catch (Exception e) {
			System.err.println(" COULD NOT CLOSE MILLERS INI OUTPUT STREAM " + e);
			// A file that could not be closed is deleted as well, and the call reports failure.
			FileUtils.deleteFile(outputFile);
			return false;
		}
		return true;
	}
	
	private boolean writeHeader(OutputStreamWriter writer) {
		if (writer == null) return false;
		// get the Miller's processing number
		String millerProcessingNumber = AppSettings.getMillersProcessingNumber();
		
		// Null settings are written as empty values rather than the text "null".
		if (millerProcessingNumber == null) millerProcessingNumber = "";
		
		// get the users millers username
		String millerUsername = AppSettings.getMillersUsername();
		if (millerUsername == null) millerUsername = "";
		
		// get the order description
		String orderDescription = FileUtils.replaceInvalidChars(project.getProjectName(), '-');
		// the id for the order
		String orderId = orderData.getOrderId();
		// the id for the entry
		String identityId = orderData.getIdentityId();
		// get a list of all of the order info that millers wants to know
		ArrayList orderAttributes = collectOrderAttributes();
		// get a list of all of the image level orderOption
		ArrayList orderImageOptions = collectOptionLines();
		
		// find out if we are doing black and white (override colors)
		blackAndWhite = (orderImageOptions.indexOf("TrueBlackAndWhite=TRUE") != -1);
		
		// Keys go out in a fixed order: quantity attributes come before TypeCanvas and the image
		// options after it.
		try {
			// section header
			writer.write(orderInfoSection + lineEnd);	
			// who sent the order
			writer.write(orderSourceLine + lineEnd);
			// write out the order description
			writer.write(orderDescriptionKey + keyValueSeparator + "LP - " + orderDescription + lineEnd);
			// write out the version of the program
			writer.write(versionKey + keyValueSeparator + ImageMain.fullVersion + lineEnd);
			// write out the order id
			writer.write(orderIdKey + keyValueSeparator + orderId + lineEnd);		
			// write out our identifier for the entry
			writer.write(identityIdKey + keyValueSeparator + identityId + lineEnd);	
			// write out the millers username as the customer id
			writer.write(customerIdKey + keyValueSeparator + millerUsername + lineEnd);	
			writer.write(logoPositionKey + keyValueSeparator + "lr" + lineEnd);	
			for (Iterator i = orderAttributes.iterator(); i.hasNext(); ) {
				// orderAttributes has the order options quantities
				String orderAttribute = (String)i.next();
				writer.write(orderAttribute + lineEnd);
			}
			// it is not a canvas
			writer.write(canvasTypeKey + keyValueSeparator + "N"  + lineEnd);	
			// print information
			for (Iterator i = orderImageOptions.iterator(); i.hasNext();) {
				String option = (String)i.next();
				writer.write(option + lineEnd);
			}
			//Are we going to drop ship to customers	
			if (orderData.isDropShipping()) {
				//DropShipping stuff if setup
				writer.write(customerNameKey + keyValueSeparator + orderData.getDropShipName() + lineEnd);
				writer.write(address1Key + keyValueSeparator + orderData.getDropShipAddress1() + lineEnd);
				writer.write(address2Key + keyValueSeparator + orderData.getDropShipAddress2() + lineEnd);
				writer.write(cityKey + keyValueSeparator + orderData.getDropShipCity() + lineEnd);
				writer.write(stateKey + keyValueSeparator + orderData.getDropShipState() + lineEnd);
				writer.write(zipKey + keyValueSeparator + orderData.getDropShipZip() + lineEnd);
			} else {
				// Without drop shipping the same six keys are still written with empty values, so
				// every header carries the same set of keys.
				writer.write(customerNameKey + keyValueSeparator  + lineEnd);
				writer.write(address1Key +  keyValueSeparator  + lineEnd);
				writer.write(address2Key + keyValueSeparator + lineEnd);
				writer.write(cityKey + keyValueSeparator + lineEnd);
				writer.write(stateKey + keyValueSeparator + lineEnd);
				writer.write(zipKey + keyValueSeparator + lineEnd);			    
			}
			// image count
			writer.write(imageInfoBlockCountKey + keyValueSeparator + order.countSelectedImages() + lineEnd);
		} catch (Exception e) {
			System.err.println("THERE WAS AN ERROR WRITING OUT THE HEADER FOR A MILLERS INI FILE " + e);
			return false;
		}
		return true;
	}
	/**
	 * Number of the current [ImageInfoN] block; writeImages resets it and the node writers also
	 * read it for their section headers.
	 */
	private int imageInfoIndex = 0;
	
	/**
	 * Writes the image information blocks.
	 * @param writer
	 * @return true if all files were written, false otherwise.
	 */
	private boolean writeImages(OutputStreamWriter writer) {
		Lab lab = project.getLab();
		// reset the index
		imageInfoIndex = 0;
		// write out the images
		try {

			// create an order of selected images
			ArrayList selectedImages = order.getSelectedImagesWithCrops();
			// sort the images
			Collections.sort(selectedImages);
			// Blocks are numbered from 1 in sorted order; an image with no ordered sizes is
			// skipped and uses up no index.
			for (Iterator it = selectedImages.iterator() ; it.hasNext() ;) {
				ImageItem item = (ImageItem)it.next();
				// basic ordered pictures check.
				if (!order.hasOrderedSizes(item)) continue;
				
				writer.write(lineEnd);

				// increment the index
				imageInfoIndex++;
				// write out the index, prefix, 
				writer.write(imageInfoPrefix  + imageInfoIndex + closeBracket + lineEnd);
				
				// get the quantity block for the image
				ArrayList qtyBlock = order.getImageQuantities(item).getQuantities();

				// A template size adds one print per entry of its size map and a plain size adds
				// one: one plain size plus a template with three sizes gives 4.
				int numberOfPrints = 0;
				for (Iterator i = qtyBlock.iterator(); i.hasNext(); ) {
					ImageOrder.Qty qty = (ImageOrder.Qty)i.next();
					// if its a regular drop down picture type add one, otherwise its a template type for multiple 
					// prints
					if (qty.quantity <= 0) continue;
					if (qty.size instanceof OptionalPriceItem) {
						// add the size of the hash map
						HashMap sizeMap = ((OptionalPriceItem)qty.size).getSizeMap();
						if (sizeMap == null) sizeMap = project.findCropSet(((OptionalPriceItem)qty.size).getId()).getSizeMap();
						numberOfPrints += sizeMap.size();
					} else {
						numberOfPrints++;
					}				
				}
				// write out the number of print sizes
				writer.write(printSizeCountKey + keyValueSeparator + String.valueOf(numberOfPrints) + lineEnd);
				// the name of the image (a label in the case of a composite)
				String compositeLabel = item.getImageName();
				// write out image Name
				writer.write(imageNameKey + keyValueSeparator + compositeLabel + lineEnd);
				
				// write out the print sizes
				if (item.isComposite()) {
					writer.write("Composite=TRUE" + lineEnd);
					// count the number of composites
					writer.write("CompositeNodes=" + countCompositeNodes(item) + lineEnd);

					// Indices run on across all quantities of the image, so a template adds one
					// numbered PrintSize and Qty pair per size, and writeQuantities returns the
					// last index used.
					int printIndex = 0;
					for (Iterator q = qtyBlock.iterator(); q.hasNext();) {
						ImageOrder.Qty qty = (ImageOrder.Qty)q.next();
						// Quantities of zero or less are left out and take no index.
						if (qty.quantity <= 0) continue;
						// do special processing for templates printSizeKey
						if (qty.size instanceof OptionalPriceItem) {
							printIndex = writeQuantities(item, project, writer, qty, printIndex);
						} else {
							// its a regular size ( its already in a valid format )
							printIndex++;
							writer.write(printSizeKey + printIndex + keyValueSeparator + qty.size.getDescription() + lineEnd);
							// write out the quantity 
							writer.write(qtyKey + printIndex + keyValueSeparator + String.valueOf(qty.quantity) + lineEnd);
						}
					}
					// write out the composite nodes for each of the quantities, in the same order as the print sizes above
					writeCompositeNodes(writer, item, qtyBlock);
				} else {
					// get the images dimensions
					Dimension imageDimensions = item.getRotatedSize();
					// write out its width
					writer.write(imageWidthKey + keyValueSeparator + imageDimensions.width + lineEnd);
					// write out the height
					writer.write(imageHeightKey + keyValueSeparator + imageDimensions.height + lineEnd);
					// get the retouch notes and write out the retouch flag
					String imageRetouchNotes = FileUtils.emptyIfNull(order.getImageNotes(item.getKey()));
					// write out the retouch flag
					writer.write(retouchKey + keyValueSeparator + buildRetouchCode(item.getKey(), imageRetouchNotes) + lineEnd);
					// write out the retouch notes
					writer.write("RetouchText=" + imageRetouchNotes + lineEnd);
					double rotation = item.getRotation();
					int arrayIndex = 0;
					for (Iterator i = qtyBlock.iterator(); i.hasNext(); ) {
						ImageOrder.Qty qty = (ImageOrder.Qty)i.next();
						// if quantity is 0, don't write out
						if (qty.quantity <= 0) continue;
						// do special processing for templates printSizeKey
						if (qty.size instanceof OptionalPriceItem) {
							arrayIndex = writePrintSizes(item, project, writer, qty, arrayIndex);
						} else {
							// its a regular size ( its already in a valid format )
							arrayIndex++;
							writer.write(printSizeKey + arrayIndex + keyValueSeparator + qty.size.getDescription() + lineEnd);
							// write out the quantity 
							writer.write(qtyKey + arrayIndex + keyValueSeparator + String.valueOf(qty.quantity) + lineEnd);
								// write out the unitCrop
							CropMask mask = item.findCropById(new Long(qty.crop.getId()));
							double[] autocrop = AutoCropUtils.computeAutocrop(item.getRotatedSize(), mask, qty.size.getAspectRatio(), 0);
							writer.write(unitCropKey + arrayIndex + keyValueSeparator + String.valueOf(autocrop[0]) + " " + String.valueOf(autocrop[1]) + " " + String.valueOf(autocrop[2]) + " " + String.valueOf(autocrop[3])  + " " + String.valueOf(autocrop[4]) + " " + String.valueOf(autocrop[5]) + lineEnd);
							// WRITE OUT THE ROTATION
							double newRotation = (-1. * mask.getRotation() * 100.)+ rotation;
							// The crop rotation is scaled by -100 and added to the image rotation,
							// and one 360 is added when the sum is negative. Example: crop
							// rotation 0.05 and image rotation 0 give -5, written as 355.
							if (newRotation < 0) newRotation += 360.;
							writer.write(rotationKey + arrayIndex + keyValueSeparator + String.valueOf(newRotation) + lineEnd);
							
							// Keyed by the image key joined with the crop id, the same key that
							// writePrintSizes uses.
							String color = order.getImageService(item.getKey() + qty.crop.getId());
							// When there is no per-crop service, or the TrueBlackAndWhite option
							// is set, Color C is written.
							if ( color == null  || blackAndWhite) color = colorKey + keyValueSeparator + "C";
							color = appendIndex(color, arrayIndex);
							writer.write(color + lineEnd);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure in the image blocks closes the writer, shows a dialog over the main
			// window and returns false; the header already written stays in the file.
			e.printStackTrace();

			
			// try to close the stream - its already messed up
			try {
				writer.flush();
				
				writer.close();
			} catch (Exception e2) {}
			
			
			String message;
			message = "<html>ERROR: There was an error compiling the order information into a format <p>that Miller's Professional Imaging could read! Please report this error at <p>once to Acme Software Inc. (see www.acme.example for contact information) and <p>we will help you determine the problem. For reference, the error is : <p><p>"
				+ e.toString();
			JOptionPane.showMessageDialog(ImageMain.instance, message, "Error in order!", JOptionPane.ERROR_MESSAGE);
			System.err.println("THERE WAS AN ERROR WRITING OUT THE IMAGES IN MILLERS INI FILE " + e);
			return false;
		}
		return true;
	}
	/**
	 * Writes PrintSize, Qty, UnitCrop, Rotation and Color for each size of a template quantity on
	 * a single image, numbered on from nodeIndex. It returns the last index used so the caller can
	 * continue the numbering.
	 */
	private int writePrintSizes(ImageItem ii, ImageProject project, OutputStreamWriter writer, ImageOrder.Qty qty, int nodeIndex) throws IOException {
		OptionalPriceItem sizes = (OptionalPriceItem)qty.size;
		
		// rotation of the image
		double rotation = ii.getRotation();

		HashMap entries = sizes.getSizeMap();
		// When the item has no size map, the sizes come from the project's crop set for the
		// template id.
		if (entries == null) entries = project.findCropSet(sizes.getId()).getSizeMap();
		// loop through each entry
		for (Iterator s = entries.keySet().iterator(); s.hasNext(); ) {
			OrderContext context = (OrderContext)s.next();
			nodeIndex++;
			// write out the print size
			writer.write(printSizeKey + nodeIndex + keyValueSeparator + context.getDescription() + lineEnd);
			// write out the size
			Integer perQty = (Integer)entries.get(context);
			// calculate the quantity required for the order
			Integer products = new Integer(perQty.intValue()* qty.quantity);
			// Quantity per template size times the ordered count: 2 per template and 3 ordered
			// gives Qty 6.
			writer.write(qtyKey + nodeIndex + keyValueSeparator + String.valueOf(products) + lineEnd);
			

			//calculate unitCrop
			CropMask mask = computeCrop(ii, project, qty, context);
			// write out the autocrop ( actually unitCrop in Millers words )
			double[] autocrop = AutoCropUtils.computeAutocrop(ii.getRotatedSize(), mask, context.getAspectRatio(), 0);
			writer.write(unitCropKey + nodeIndex + keyValueSeparator + String.valueOf(autocrop[0]) + " " + String.valueOf(autocrop[1]) + " " + String.valueOf(autocrop[2]) + " " + String.valueOf(autocrop[3])  + " " + String.valueOf(autocrop[4]) + " " + String.valueOf(autocrop[5]) + lineEnd);
			// figure out the rotation: it is the rotation of the overall image + the rotation of the crop
			double newRotation = (-1. * mask.getRotation() * 100.)+ rotation;
			if (newRotation < 0.0) {
				newRotation += 360.0;
			}
			writer.write(rotationKey + nodeIndex + keyValueSeparator + String.valueOf(newRotation)+ lineEnd);
			
			String color = order.getImageService(ii.getKey() + qty.crop.getId());
			if ( color == null || blackAndWhite ) color="Color=C";
			color = appendIndex(color, nodeIndex);
			writer.write(color + lineEnd);
		}
		
		// make this count back to the calling function
		return nodeIndex;
	}
	
	/**
	 * Gives a copy of qty.crop whose crop is its bounds fitted to this print size; orientation 1
	 * uses the landscape fit.
	 */
	private CropMask computeCrop(ImageItem ii, ImageProject project, ImageOrder.Qty qty, OrderContext preContext) {
		// re compute the crop
		preContext.getWidth();
		preContext.getHeight();
		double aspectRatio = ii.getRotatedSize().getWidth()/ii.getRotatedSize().getHeight();
		
		// get the crop
		CropMask cMask = qty.crop.copy();
		Rectangle2D autoCrop = qty.crop.getBounds();
		Dimension cropSize = new Dimension((int)ii.getRotatedSize().getHeight(), (int)ii.getRotatedSize().getWidth());
		if (cMask.getCropType() == 1) {
			cMask.setCropRect(CropMask.computeLandscapeBounds(autoCrop, preContext.getAspectRatio(), ii.getRotatedSize()));
		} else {
			cMask.setCropRect(CropMask.fitCropRect(autoCrop, preContext.getAspectRatio(), ii.getRotatedSize()));
		}
		
		return cMask;
	}

	/**
	 * Writes out the print sizes and quantities of a template quantity to the image.ini file
	 * @param ii
	 * @param project
	 * @param writer
	 * @param qty
	 * @param nodeIndex
	 * @return the last print index written
	 * @throws IOException
	 */
	private int writeQuantities(ImageItem ii, ImageProject project, OutputStreamWriter writer, ImageOrder.Qty qty, int nodeIndex) throws IOException {
		// The composite form of writePrintSizes writes only PrintSize and Qty, because crop and
		// layout for composites go into the node sections.
		OptionalPriceItem sizes = (OptionalPriceItem)qty.size;
		double rotation = ii.getRotation();

		HashMap entries = sizes.getSizeMap();
		if (entries == null) entries = project.findCropSet(sizes.getId()).getSizeMap();
		// loop through each entry
		for (Iterator s = entries.keySet().iterator(); s.hasNext(); ) {
			OrderContext context = (OrderContext)s.next();
			nodeIndex++;
			// write out the print size
			writer.write(printSizeKey + nodeIndex + keyValueSeparator + context.getDescription() + lineEnd);
			// write out the size
			Integer perQty = (Integer)entries.get(context);
			// calculate the quantity required for the order
			Integer products = new Integer(perQty.intValue()* qty.quantity);
			writer.write(qtyKey + nodeIndex + keyValueSeparator + String.valueOf(products) + lineEnd);
		}
		
		// make this count back to the calling function
		return nodeIndex;
	}
	
	/**
	 * Same as buildRetouchCode, except that keys from extraOptions not already selected are added
	 * before the codes are collected.
	 */
	private String buildRetouchCodeWithList(String id, String notes, ArrayList extraOptions) {
		// the return value, "SI" if there are any retouch notes
		String retn = "";
		// get the retouch options to use
		ArrayList options = collectToggleSelections(id);
		// check the extraOptions to make sure they are all there, add
		if (extraOptions != null) {
			for (int i = 0; i < extraOptions.size(); i++) {
				OrderOption option = (OrderOption)extraOptions.get(i);
				if (!options.contains(option.getOptionId())) options.add(option.getOptionId());
			}
		}
		// if there are any notes put "SI"
		retn = "".equals(notes) ? "" : "SI";
		// append the rest of the options up
		for (Iterator i = options.iterator(); i.hasNext(); ) {
			String option = (String)i.next();
			if (option == null) continue;
			// if this isn't a RetouchCode block forget about it
			if (option.indexOf("Retouch") == -1)continue;
			// get the option "Retouch=XXX"
			String retouchOption = option.substring(option.indexOf("=") + 1).trim();
			// if there is no retouch code skip it
			if ("".equals(retouchOption))continue;
			// if the retn is empty or not add to the list
			if ("".equals(retn)) retn += retouchOption;
			else retn += "," + retouchOption;
		}
		return retn.trim();
	
	}

	/**
	 * Builds the Retouch value: "SI" when there are notes, followed by the text after '=' of each
	 * selected option whose key contains "Retouch", separated by commas. Example: notes plus a
	 * selected "RetouchA=BL" give "SI,BL"; no notes and no such option give an empty value. An
	 * option without '=' contributes its whole text.
	 */
	private String buildRetouchCode(String id, String notes) {
		// the return value, "SI" if there are any retouch notes
		String retn = "";
		// get the retouch options to use
		ArrayList options = collectToggleSelections(id);
		// if there are any notes put "SI"
		retn = "".equals(notes) ? "" : "SI";
		// append the rest of the options up
		for (Iterator i = options.iterator(); i.hasNext(); ) {
			String option = (String)i.next();
			if (option == null) continue;
			// if this isn't a RetouchCode block forget about it
			if (option.indexOf("Retouch") == -1)continue;
			// get the option "Retouch=XXX"
			String retouchOption = option.substring(option.indexOf("=") + 1).trim();
			// if there is no retouch code skip it
			if ("".equals(retouchOption))continue;
			// if the retn is empty or not add to the list
			if ("".equals(retn)) retn += retouchOption;
			else retn += "," + retouchOption;
		}
		return retn.trim();
	
	}
	
	/**
	 * Print counter for composite node headers. writeCompositeNodes starts it at 1 and advances it
	 * once per print size in the order the PrintSize keys were numbered, so PrintSize2 pairs with
	 * the Print2 node sections.
	 */
	private int printIndex = 0;
	
	/**
	 * Walks the quantities in the same order, and skips the same zero quantities, as the PrintSize
	 * loop in writeImages, which keeps Print numbers matched to PrintSize numbers.
	 */
	private void writeCompositeNodes(OutputStreamWriter writer, ImageItem ii, ArrayList qtyBlock) throws Exception {
		printIndex = 1;
		for (Iterator q = qtyBlock.iterator(); q.hasNext();) {
			ImageOrder.Qty qty = (ImageOrder.Qty)q.next();
			if (qty.quantity <= 0) continue;
			// do special processing for templates printSizeKey
			if (qty.size instanceof OptionalPriceItem) {
				OptionalPriceItem sizes = (OptionalPriceItem)qty.size;
				HashMap entries = sizes.getSizeMap();
				if (entries == null) entries = project.findCropSet(sizes.getId()).getSizeMap();
				// loop thorugh each size
				for (Iterator s = entries.keySet().iterator(); s.hasNext(); ) {
					OrderContext entry = (OrderContext)s.next();
					// Each template size has its crop refitted to its own print dimension before
					// its nodes are written.
					CropMask crop = computeCrop(ii, project, qty, entry);
					writeTemplateNodes(crop, ii, writer, entry);
					// increment the counter
					printIndex++;
				}
			} else  {

				CropMask crop = ii.findCropById(new Long(qty.crop.getId()));
				writeTemplateNodes(crop, ii, writer, qty.size);
				// increment the counter
				printIndex++;
			}
		}	
	}
	
	/**
	 * Counts the node sections that writeTemplateNodes writes for one print; the count is written
	 * as CompositeNodes before them, so these conditions must stay in step with the node writers.
	 * They are: one blank fill node, one node per layer, one more per layer with a shadow, and one
	 * stroke node for a layer that is not a TextLayer2 or FrameLayer, sits in a container scaled above 1.0, has
	 * a border and has no frame file. Example: two layers, one with a shadow, gives 1 + 2 + 1 = 4.
	 */
	private int countCompositeNodes(ImageItem ii) throws Exception {
		Element templateElement = findDigitalTemplate(ii);
		TemplateEditor cEditor = TemplateEditor.createTemplateEditor(ImageMain.instance, new Dimension(100,100));
		DigitalTemplatePanel composite = null;
		
		try {
			// The panel is built at 1000 by 1000 only to read its layer list, so the count does
			// not depend on the print size.
			composite = DigitalTemplatePanel.fromElementSized(templateElement, cEditor, 1000,1000);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		ArrayList layers = composite.getLayers();
		
		int numObjects = 0;
		
		if (layers == null) return numObjects;
		
		// This 1 stands for the fill node from writeBlankNode; when layers is null the result is 0
		// and the fill node is not counted either.
		numObjects++;
		
		// loop through the layers
		for (Iterator i = layers.iterator(); i.hasNext(); ) {
			Layer layer = (Layer)i.next();
			numObjects++;
			
			if (layer.getShadow() != null) {
				numObjects++;
			}
			
			if (layer.getCanvas().toScreenHeight(1) > 1.0d) {
				if (!(layer instanceof TextLayer2) && !(layer instanceof FrameLayer) && layer.getAreaOpacity() > 0 ) {
					if ( layer.getFirstArea().getFrameFile() == null) {
						numObjects++;
					}
				}
			}
		}
		
		return numObjects;
	}
	
	
	/**
	 * imageInfoIndex, printIndex and nodeIndex together name every node section: 3, 2 and 1 give
	 * "[ImageInfo3Print2Node1]". They are instance state, so each node writer uses whatever the
	 * callers last set and advances nodeIndex by one right after writing its header.
	 */
	private int nodeIndex = 0;
	// write out the node information for a composite image
	private void writeTemplateNodes(CropMask crop, ImageItem ii, OutputStreamWriter writer, OrderContext entry) throws Exception {
		// Writes all node sections for one print of a composite. The template is rebuilt at the
		// size where the crop region exactly fills the print, and computeOffsets then moves the
		// crop corner to the origin. Example: a 10 inch wide template cropped to half its width
		// for a 10 inch print scales by 2, so the template becomes 20 inches, or 5000 pixels.
		Element templateElement = findDigitalTemplate(ii);
		double width = Double.parseDouble(XmlUtils.getElementText(templateElement, "TemplateWidth"));
		double height = Double.parseDouble(XmlUtils.getElementText(templateElement, "TemplateHeight"));
		Dimension standardTemplate = new Dimension(Math.round((float)(width*scale)), Math.round((float)(height*scale)));
		// get constraints of the entry size
		double newWidth=0, newHeight=0;
		// Orientation 1 puts the longer print side horizontal, otherwise the longer side is
		// vertical: a 5 by 7 print is 7 wide and 5 high with orientation 1, and 5 wide and 7 high
		// otherwise.
		if (crop.getCropType() == 1) {
			newWidth = Math.max(entry.getWidth(), entry.getHeight());
			newHeight = Math.min(entry.getWidth(), entry.getHeight());
		} else {
			newHeight = Math.max(entry.getWidth(), entry.getHeight());
			newWidth = Math.min(entry.getWidth(), entry.getHeight());
		}
		
		// get the crop
		Rectangle2D cropLocation = crop.getBounds();
		double sourceWidth = width * cropLocation.getWidth();
		double sourceHeight = height * cropLocation.getHeight();
		double widthScale = newWidth/(sourceWidth);
		double heightScale = newHeight/(sourceHeight);
		// size of the whole template so the crop fills the print
		double templateWidth =  width * widthScale;
		double templateHeight = height *heightScale;
		
		// standardTemplate first holds the template at its own size and is then replaced by the
		// scaled size; the composite panel and computeOffsets both use the scaled size.
		standardTemplate.setSize(Math.round((float)(templateWidth*scale)), Math.round((float)(templateHeight*scale)));
		
		TemplateEditor cEditor = TemplateEditor.createTemplateEditor(ImageMain.instance, standardTemplate);
		DigitalTemplatePanel composite = null;
		
		try {
			composite = DigitalTemplatePanel.fromElementSized(templateElement, cEditor, templateWidth, templateHeight);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		// make the size of the composite the size of the template
		composite.setSize(standardTemplate);

		// set up the offsets from the crop
		computeOffsets(crop, standardTemplate);
		
		// start the node counts
		nodeIndex = 1;
		
		// write out a fill node
		writeBlankNode(writer, newWidth, newHeight, entry);

		// get the layers
		ArrayList layers = composite.getLayers();
		// add the layers info to the ini file
		for (Iterator i = layers.iterator(); i.hasNext(); ) {
			
			Layer layer = (Layer)i.next();
			
			if (layer instanceof FrameLayer) {
				writePictureNode((FrameLayer)layer, standardTemplate, writer);
			} else if (layer instanceof TextLayer2) {
				writeTextNode((TextLayer2)layer, standardTemplate, writer);
			} else {
				writeLayerNode(layer, standardTemplate, writer);
			}
			//	newline
			writer.write(lineEnd + lineEnd);
		}
		
		writer.flush();
	}
	/**
	 * Returns the first DigitalTemplate element of the item's template document, or null when the
	 * document has none. Any failure while loading is rethrown as a NullPointerException that
	 * carries the item and the cause.
	 */
	private Element findDigitalTemplate(ImageItem ii) throws Exception {
		try {
			return (Element)TemplateFiles.loadTemplateDocument(ii, project).getElementsByTagName("DigitalTemplate").item(0);
		} catch (Exception e) {
			e.printStackTrace();
			throw new NullPointerException("Could not find Composite Template: " +  ii + " ERROR: " + e );
		}
		
	}
	
	/**
	 * First node of every print: a white fill across the whole print size. Two blank lines come
	 * before its header and two after the section.
	 */
	private void writeBlankNode(OutputStreamWriter writer, double width, double height, OrderContext entry) throws Exception {
		// document order
		writer.write(lineEnd+lineEnd+imageInfoPrefix);
		writer.write(imageInfoIndex + "Print" + printIndex + "Node" + nodeIndex + closeBracket + lineEnd);
		nodeIndex++;
		writer.write("Autocrop=" + lineEnd);
		writer.write("AutoRotate=" + lineEnd);
		writer.write("Autocroprotation=" + lineEnd );
		writer.write("Bgcoloropacity=" + lineEnd);
		writer.write("Icolor=0 255 255 255" + lineEnd);
		writer.write("Ifile=" + lineEnd);
		// The print size from writeTemplateNodes is written as is, without the offsets and
		// division of formatRectArea.
		writer.write("Ilocation=0 0" +" " + width  + " " + height + lineEnd);
		writer.write("Justification=" + lineEnd);
		writer.write("Maskfile=" + lineEnd);
		writer.write("Minfontsize=" + lineEnd);
		writer.write("Overrideimagecrop=" + lineEnd);
		writer.write("Strokeimagerect=" + lineEnd);
		writer.write("Tlocation=" + lineEnd);
		writer.write("Tcolor=" + lineEnd);
		writer.write("Tfont=" + lineEnd);
		writer.write("Text=" + lineEnd);
		writer.write("Tstyle=" + lineEnd);
		writer.write("Tsize=" + lineEnd);
		writer.write("TextAlignment=" + lineEnd);
		writer.write("TLeading=" + lineEnd); 
		writer.write("Wordwrap=" + lineEnd);
		writer.write(retouchKey + keyValueSeparator + lineEnd);
		writer.write("RetouchText=" + lineEnd);
		writer.write("Color=" + lineEnd);
		writer.write(lineEnd + lineEnd);
	}
	
	/**
	 * The shadow gets its own node before the picture node, so it takes the lower node number.
	 */
	private void writePictureNode(FrameLayer layer, Dimension templateSize, OutputStreamWriter writer) throws Exception {
		// write out the shadow node
		if (layer.getShadow() != null) {
			writeImageLayerNode(layer, templateSize, layer.getRotation(), writer);
		}
		// the picture place holder
		PlacedImage pi = layer.renameMaskFile();
		// crop information
		pi.getCropSet();

		Rectangle2D oldLocation = pi.getDisplayArea();
		Rectangle2D newLocation = formatRectArea(oldLocation);
		
		double[] autocrop = AutoCropUtils.computeAutocrop(pi.getPictureSize(), pi.getCropSet(), oldLocation.getWidth()/oldLocation.getHeight(), layer.getRotation());
		
		// rotation of the picture (not written out)
		double rotation = 0.0;
		if (layer.getRotation() != 0) {
			rotation = -1.0 * layer.getRotation();
			if (rotation < 0)
				rotation += 360.;
		}
				
		// write out the image rectangle
		writer.write(imageInfoPrefix);
		writer.write(imageInfoIndex + "Print" + printIndex + "Node" + nodeIndex + closeBracket + lineEnd);
		nodeIndex++;
		// write out the autocrop values
		writer.write("Autocrop=" + autocrop[0] + " " +   autocrop[1] + " " + autocrop[2] + " " + autocrop[3] + " " + autocrop[4] + " " + autocrop[5] + lineEnd);
		
		writer.write("AutoRotate=" + lineEnd);
		writer.write("Autocroprotation=" + lineEnd);
		writer.write("Bgcoloropacity=" + lineEnd);
		writer.write("Icolor=" + lineEnd);
		
		
		// A name with no dot gets ".jpg" appended, and a name containing a dot anywhere is written
		// unchanged: "portrait" becomes "portrait.jpg".
		if (pi.getImageFile().getName().indexOf(".") == -1) 
			writer.write("Ifile=" + identity(pi.getImageFile().getName()) + ".jpg" + lineEnd);
		else
			writer.write("Ifile=" + identity(pi.getImageFile().getName()) + lineEnd);
		
		writer.write("Ilocation= " + formatRect(newLocation) + lineEnd);
		// frame file
		if (pi.getImageFile().getName().indexOf(".") == -1) 
			writer.write("Framefile=" + identity(pi.getImageFile().getName()) + ".jpg" + lineEnd);
		else
			writer.write("Framefile=" + identity(pi.getImageFile().getName()) + lineEnd);
		if (pi.getMaskFile() != null) {
			if (pi.getMaskFile().getName().indexOf(".") == -1) 
				writer.write("Framemask=" + identity(pi.getMaskFile().getName()) + ".jpg" + lineEnd);
			else
				writer.write("Framemask=" + identity(pi.getMaskFile().getName()) + lineEnd);
		} else {
			writer.write("Framemask=" + lineEnd);
		}
			
		writer.write("Framemaskfeathering=" + "0" + lineEnd);

		writer.write("Framemaskinsidecolor=0 255 255 255" + lineEnd);

		writer.write("Framemasktolerance=" + "0" + lineEnd);
		writer.write("Framerectoverlapx=" + "0" + lineEnd);
		writer.write("Framerectoverlapy=" + "0" + lineEnd);
		writer.write("Frameresize=" + "C" + lineEnd);
		writer.write("Justification=" + lineEnd);
		
		// the mask file
		if (pi.getMaskFile() != null) {
			if (pi.getMaskFile().getName().indexOf(".") == -1) 
				writer.write("Maskfile=" + identity(pi.getMaskFile().getName()) + ".jpg" + lineEnd);
			else
				writer.write("Maskfile=" + identity(pi.getMaskFile().getName()) + lineEnd);
		} else {
			writer.write("Maskfile=" + lineEnd);
		}
		
		writer.write("Minfontsize=" + lineEnd);
		writer.write("Overrideimagecrop=" + lineEnd);
		writer.write("Strokeimagerect=" + lineEnd);
		writer.write("Tlocation=" +lineEnd);
		writer.write("Tcolor=" + lineEnd);
		writer.write("Tfont=" + lineEnd);
		writer.write("Text=" + lineEnd);
		writer.write("Tstyle=" + lineEnd);
		writer.write("Tsize=" + lineEnd);
		writer.write("TextAlignment=" + lineEnd);
		writer.write("TLeading=" + lineEnd);
		writer.write("Wordwrap=" + lineEnd);
		writer.write("Retouch=" + lineEnd);
		writer.write("RetouchText=" + lineEnd);
		writer.write("Color=C" + lineEnd);
	}
	
	/**
	 * Escape newlines is the case where you have a text layer with newlines entered.
	 * @param text the text to be escaped
	 * @return the escaped text with newlines '\n' escaped as &lt;LINEBREAK&gt;
	 */
	public static String escapeNewlines(String text) {
		// Null and empty both give "". Only '\n' is replaced, so a '\r' before it stays: "a\nb"
		// becomes "a<LINEBREAK>b".
		if (text == null || "".equals(text)) return "";
		if (text.indexOf("\n") == -1) return text;
		StringBuffer retn = new StringBuffer();
		while (text.indexOf("\n") != -1) {
			retn.append(text.substring(0, text.indexOf("\n")) + "<LINEBREAK>");
			text = text.substring(text.indexOf("\n") + 1);
		}
		retn.append(text);
		return retn.toString();
	}
	
	/**
	 * write out the text node to the stream.
	 * @param textLayer
	 * @param templateSize
	 * @param writer
	 * @throws Exception
	 */
			
	private void writeTextNode(TextLayer2 textLayer, Dimension templateSize, OutputStreamWriter writer) throws Exception {
		
		if (textLayer.getShadow() != null) {
			writeImageLayerNode(textLayer, templateSize, textLayer.getRotation(), writer);
		}
		
		// Text in a container scaled below 1.3 is written as live text with font, color and size.
		// At 1.3 or more it is written as image files, Ifile from getMaskFile2 and Maskfile from
		// getMaskImageFile, with Overrideimagecrop=1.
		TextLayer textPlaceHolder = textLayer.getTextStyle();
		// get the location
		Rectangle2D location = textLayer.getDisplayBounds();
		// reformat the rectangle
		location = formatRectArea(location);
		// get the mask
		File maskFile = textPlaceHolder.getMaskFile();
		// write out the layer information
		writer.write(imageInfoPrefix);
		writer.write(imageInfoIndex + "Print" + printIndex + "Node" + nodeIndex + closeBracket + lineEnd);
		nodeIndex++;
		// text layer is below 1.3 multiplier
		if (textLayer.getCanvas().toScreenHeight(1) < 1.3) {
			writer.write("Autocrop=" + lineEnd);
			writer.write("AutoRotate=" + lineEnd);
			writer.write("Autocroprotation=" + lineEnd );
			writer.write("Bgcoloropacity=" + lineEnd);
			writer.write("Icolor=" + lineEnd);
			// no file
			writer.write("Ifile=" + lineEnd);
			// no location
			writer.write("Ilocation=" + lineEnd);
			// how the text is justified: 0 = left, 1 = center, otherwise right
			String justification = "";
			int justificationIndex = textPlaceHolder.getAlignment();
			justification = justificationIndex == 0 ? "Left" : justificationIndex == 1 ? "Center" : "Right";
			writer.write("Justification=" + justification + lineEnd);	
			writer.write("Maskfile=" + lineEnd);
			writer.write("Minfontsize=" + lineEnd);
			writer.write("Overrideimagecrop=" + lineEnd);
			writer.write("Strokeimagerect=" + lineEnd);
			writer.write("Tlocation=" + formatRect(location) + lineEnd);
			// color text
			Color color = textPlaceHolder.getTextColor();
			// The first Tcolor value is 100 minus the opacity in percent: opacity 0.75 gives 25.
			// Translucenttext is added only when that value is not 0.
			writer.write("Tcolor=" + (int)(100.0f - textLayer.getOpacity()*100.0f) + " " + String.valueOf(color.getRed()) + " " + String.valueOf(color.getGreen()) + " " + String.valueOf(color.getBlue())  + lineEnd );
			if ((int)(100.0f - textLayer.getOpacity()*100.0f) != 0)
				writer.write("Translucenttext=" + (int)(100.0f - textLayer.getOpacity()*100.0f) + lineEnd);
			// the font
			writer.write("Tfont=" + textPlaceHolder.getFontFamily() + lineEnd);
			// Newlines are escaped so the text stays on one ini line.
			writer.write("Text=" + escapeNewlines(textPlaceHolder.getText()) + lineEnd);
			// font style
			writer.write("Tstyle=" + textPlaceHolder.getStyle() + lineEnd);
			
			// font size in points
			double printSize = textPlaceHolder.getFontSize();
			// Font size is in 250 pixel-per-inch units and becomes points at 72 per inch: 500
			// pixels is 2 inches, written as 144.0.
			writer.write("Tsize=" + printSize/250.*72. + lineEnd);

			writer.write("TextAlignment=" + "Bottom" + lineEnd);

			writer.write("TLeading=" + "0.25" +lineEnd); 
			// wordwrap
			writer.write("Wordwrap=" + "0" + lineEnd);
			writer.write("Retouch=" + lineEnd);
			writer.write("RetouchText=" + lineEnd);
			writer.write("Color=" + "C" + lineEnd);
			writer.write(lineEnd);
	
		} else {
			// get the rotation
			float rotation = textLayer.getRotation();
			if (rotation != 0) {
				// A negative angle gets 360 added and an angle above 360 loses 360, once each: -30
				// becomes 330.
				if (rotation < 0) rotation = 360 + rotation;
				if (rotation > 360) rotation = rotation - 360;
			}
			// get the bounds of the text layer
			Rectangle2D imageLocation = textLayer.getDisplayBounds();
			// if the layer is rotated add the border and get the rotated bounds
			if (textLayer.getRotation() != 0) {
				float borderSize = textLayer.getAreaOpacity();
				// Half the border goes on each side before the turn, so a 20 pixel border grows
				// width and height by 20 and moves the corner by 10.
				float borderOffset = borderSize/2.0f;
				imageLocation = new Rectangle2D.Double(imageLocation.getX() - borderOffset, imageLocation.getY() - borderOffset, imageLocation.getWidth() + borderSize, imageLocation.getHeight() + borderSize);
				imageLocation = rotatedBounds(imageLocation, rotation);
			}		
			imageLocation = formatRectArea(imageLocation);
			
			writer.write("Autocrop=" +50 + " " +50+ " " +50 + " " +50+" " +100+" " +100 + lineEnd);
			writer.write("Autocroprotation=" + 0 + lineEnd);
				
			if (maskFile.getName().indexOf(".") == -1) 
				writer.write("Ifile=" + identity(maskFile.getName()) + ".jpg" + lineEnd);
			else
				writer.write("Ifile=" + identity(maskFile.getName()) + lineEnd);
				
			writer.write("Ilocation=" + formatRect(imageLocation) + lineEnd);
			if (textPlaceHolder.getMaskOverlayFile().getName().indexOf(".") == -1) 
				writer.write("Maskfile=" + identity(textPlaceHolder.getMaskOverlayFile().getName()) + ".jpg" + lineEnd);
			else
				writer.write("Maskfile=" + identity(textPlaceHolder.getMaskOverlayFile().getName()) + lineEnd);
				
			writer.write("Overrideimagecrop="+ 1 + lineEnd);
			writer.write("AutoRotate=" + 0 + lineEnd);
				
		}
	}
	
	//writes out a layer in our terms
	private void writeLayerNode(Layer layer, Dimension templateSize, OutputStreamWriter writer) throws Exception {
		
		// the page image (contains the pic etc)
		ImageSlot pageImage = layer.getFirstArea();
		// the image
		ImageItem picture = pageImage.getPicture();
		// image exists
		boolean hasImage = picture != null;
		// if the image exists, get the crops
		CropMask crops = null;
		// A frame file on the page image counts as the mask here; hasMask selects the frame,
		// Icolor and Maskfile branches below.
		File mask = pageImage.getFrameFile();
		boolean hasMask = mask != null;
		float rotation = layer.getRotation();
		// if there is an image
		if (hasImage) {
			crops = pageImage.getCropSet();
		}
		
		// if this image has a shadow node, write it out
		if (layer.getShadow() != null) {
			writeImageLayerNode(layer, templateSize, rotation, writer);
		}
		
		// write out the layer identifier
		writer.write(imageInfoPrefix);
		writer.write(imageInfoIndex + "Print" + printIndex + "Node" + nodeIndex + closeBracket + lineEnd);
		nodeIndex++;

		// Same single-step normalization as in writeTextNode. The shadow node above was written
		// with the angle as it was before this step.
		if (rotation != 0.0) {
			if (rotation < 0) {
				rotation += 360.0f;
			}
			if (rotation > 360) {
				rotation -= 360.0f;
			}
		}
	
		// get the page image size
		Dimension layerBounds = pageImage.getPictureSize();
		
		Rectangle2D imageLocation = pageImage.getPageBounds();
		// if there is a layer rotation, get the rotated image bounds
		if (layer.getRotation() != 0) {
			float borderSize = layer.getAreaOpacity();
			imageLocation = new Rectangle2D.Double(imageLocation.getX(), imageLocation.getY(), imageLocation.getWidth(), imageLocation.getHeight());
			imageLocation = rotatedBounds(imageLocation,layerBounds, crops, rotation, borderSize/2.0f);
		}		
		imageLocation = formatRectArea(imageLocation);
		
		String color = "Color=C";
		String imageFilename = null;
		// write an image node
		if (hasImage) {
			imageFilename = picture.getFileName();
			
			// A rotated layer writes the fixed Autocrop, since its location already comes from
			// rotatedBounds around the whole picture; an unrotated layer gets the crop computed
			// from the page image.
			if (layer.getRotation() != 0) {
				writer.write("Autocrop=" +50 + " " + 50 + " "+ 50 + " " +50+" " +100+" " +100 + lineEnd);
			} else {
				double[] autocrop = AutoCropUtils.computeCropAutocrop(layerBounds, crops.getBoundsFor(layerBounds), crops);
				String autocropText = "Autocrop=" +autocrop[0] + " " +autocrop[1] +" " +autocrop[2] +" " +autocrop[3]+" " +autocrop[4]+" " +autocrop[5];
				writer.write(autocropText + lineEnd);	
			}
			// Picture rotation plus crop rotation times -100 plus layer rotation. A negative sum
			// gets one 360 added, and the result is rounded to whole degrees, with exactly 0
			// written as "0". Example: 90, 0.1 and 0 give 80.
			double rotate = picture.getRotation() + crops.getRotation() * -100.0d + layer.getRotation();
			if (rotate != 0.0d && rotate < 0) rotate = 360 + rotate;
			String rotateText = rotate == 0.0d ? "0" : String.valueOf(Math.round((float)rotate));
			writer.write("Autocroprotation=" + rotateText + lineEnd);
			
			writer.write("AutoRotate=" + lineEnd);
		
			// Only layers with an image use this: B for black and white, S for sepia, otherwise C.
			if (crops.isBlackWhite()) color = "Color=B";
			else if (crops.isSepia()) color = "Color=S";
			else color = "Color=C";
			
			// fully transparent
			if (layer.getColorValue().getAlpha() == 0) {
				writer.write("Bgcoloropacity=0" + lineEnd);
			} else {
				if (layer.getOpacity() != 1.0d && !hasImage)
					writer.write("Bgcoloropacity=" +(int)(layer.getOpacity()*100) + lineEnd);
			}
			if (imageFilename.indexOf(".") == -1)
				writer.write("Ifile=" + identity(imageFilename)+".jpg"+lineEnd);
			else
				writer.write("Ifile=" + identity(imageFilename)+lineEnd);
				
			writer.write("Imageresize=C" +lineEnd);
		} else {
			// if no image and the transparency is not full, then we need to write out the transparency 
			if (layer.getOpacity() != 1.0d && !hasMask) {
					writer.write("Autocrop=" + lineEnd);
					writer.write("AutoRotate=" + lineEnd);
					writer.write("Autocroprotation=" + lineEnd );
					
					if (layer.getColorValue().getAlpha() == 0) {
						writer.write("Bgcoloropacity=0" + lineEnd);
					} else {
						writer.write("Bgcoloropacity=" + (int)(layer.getOpacity() * 100)+ lineEnd );
					}
					writer.write("Ifile=" + lineEnd);
			} else if (hasMask){
					// if there is a frame, just write out a frame node
					writer.write("Autocrop=" + lineEnd);
					writer.write("AutoRotate=" + lineEnd);
					writer.write("Autocroprotation=" + lineEnd);
					writer.write("Bgcoloropacity=" + lineEnd);
					
					// ifile
					if (mask.getName().indexOf(".") == -1) 
						writer.write("Ifile=" + identity(mask.getName()) + ".jpg" + lineEnd);
					else
						writer.write("Ifile=" + identity(mask.getName()) + lineEnd);
			}else {
				// just write empty info
				writer.write("Autocrop=" + lineEnd);
					writer.write("AutoRotate=" + lineEnd);
					
					writer.write("Autocroprotation=" + lineEnd);
					// fully transparent
					if (layer.getColorValue().getAlpha() == 0) {
						writer.write("Bgcoloropacity=0" + lineEnd);
					} else {
						if (layer.getOpacity() != 1.0d && !hasImage)
							writer.write("Bgcoloropacity=" + (int)(layer.getOpacity() * 100) + lineEnd);
						else
							writer.write("Bgcoloropacity=" + lineEnd);
					}
					writer.write("Ifile=" + lineEnd);
			}
		}
		
		if (hasImage && hasMask) {
			if (pageImage.getFrameFile().getName().indexOf(".") == -1) 
				writer.write("Framefile=" + identity(pageImage.getFrameFile().getName()) + ".jpg" + lineEnd);
			else
				writer.write("Framefile=" + identity(pageImage.getFrameFile().getName()) + lineEnd);
			if (pageImage.getFrameMaskFile().getName().indexOf(".") == -1) 
				writer.write("Framemask=" + identity(pageImage.getFrameMaskFile().getName()) + ".jpg" + lineEnd);
			else
				writer.write("Framemask=" + identity(pageImage.getFrameMaskFile().getName()) + lineEnd);
			
			writer.write("Framemaskfeathering=" + "0" + lineEnd);

			writer.write("Framemaskinsidecolor=0 255 255 255" + lineEnd);

			writer.write("Framemasktolerance=" + "0" + lineEnd);

			writer.write("Framerectoverlapx=" + "0" + lineEnd);
			writer.write("Framerectoverlapy=" + "0" + lineEnd);
			writer.write("Frameresize=" + "C" + lineEnd);
		}
		
		// write out the background color
		Color dropShadowColor = layer.getColorValue();
		// Icolor stays empty for a layer with a frame. Without a frame, the background RGB follows
		// a leading 0, or all four values are 0 when there is no background color.
		if (dropShadowColor == null && !hasMask) 
			writer.write("Icolor=0 0 0 0"+lineEnd);
		else if (!hasMask)
			writer.write("Icolor=0 " + dropShadowColor.getRed() + " " + dropShadowColor.getGreen() + " " + dropShadowColor.getBlue() + lineEnd);
		else if (hasMask)
			writer.write("Icolor="+lineEnd);
		//layer image location
		writer.write("Ilocation=" + formatRect(imageLocation) + lineEnd);
		writer.write("Justification=" + lineEnd);
		// if the image has a mask and a frame
		if (hasImage && hasMask) {
				if (pageImage.getMaskFile().getName().indexOf(".") == -1)
					writer.write("Maskfile=" + identity(pageImage.getMaskFile().getName()) + ".jpg" + lineEnd);
				else
					writer.write("Maskfile=" + identity(pageImage.getMaskFile().getName()) + lineEnd);
		} else if (hasMask && !hasImage) {
			// if there is a frame, just write out a frame node
			writer.write("Maskfile=" + identity(pageImage.getFrameMaskFile().getName()) + ".jpg" + lineEnd);
		}else if (layer.getOrCreateMaskFile() != null && layer.getOpacity() != 1.0d && imageFilename != null){
				if (layer.getOrCreateMaskFile().getName().indexOf(".") == -1)
					writer.write("Maskfile=" + identity(layer.getOrCreateMaskFile().getName()) + ".jpg" + lineEnd);
				else
					writer.write("Maskfile=" + identity(layer.getOrCreateMaskFile().getName()) + lineEnd);
		} else {
				writer.write("Maskfile=" + lineEnd);
		}

		writer.write("Minfontsize=" + lineEnd);
		writer.write("Overrideimagecrop=" + "1" + lineEnd);
		
		// Below a container scale of 1.0 the border goes on this node as Strokeimagerect, in
		// inches (border / 250), with a last value of 1 when no crop offsets apply. Such a layer
		// without a border gets no Strokeimagerect line at all. At 1.0 and above a zero stroke is
		// written here, and above 1.0 a separate stroke node follows.
		if (layer.getCanvas().toScreenHeight(1) < 1.0d) {
			float strokeSize = layer.getAreaOpacity();
			// if there is a border
			if (strokeSize > 0) {
				Color strokeColor = layer.getAreaColor();
				float borderSize = (float)(strokeSize/250.0d);
				writer.write("Strokeimagerect=" + borderSize + " " + "0 100 " + strokeColor.getRed() + " " + strokeColor.getGreen() + " "+ strokeColor.getBlue() + (hasNoOffsets() != false ? " " + "1" : " " + "0") + lineEnd);
			}
		} else {
			writer.write("Strokeimagerect=" + "0 0 100 0 0 0 0" + lineEnd);
		}
		
		writer.write("Tlocation=" +lineEnd);
		writer.write("Tcolor=" + lineEnd);
		writer.write("Tfont=" + lineEnd);
		writer.write("Text="  + lineEnd);
		writer.write("Tstyle=" + lineEnd);
		writer.write("Tsize=" + lineEnd);
		writer.write("TextAlignment=" + lineEnd);
		writer.write("TLeading=" + lineEnd); 
		writer.write("Wordwrap=" +lineEnd);
		
		// Here the retouch notes and selections are keyed by the picture's file name, and the page
		// image's own retouch options are added to the selections.
		if (imageFilename != null) {
			String imageRetouchNotes = FileUtils.emptyIfNull(order.getImageNotes(imageFilename));
			writer.write(retouchKey + keyValueSeparator + buildRetouchCodeWithList(imageFilename, imageRetouchNotes, pageImage.getCropServices()) + lineEnd);
			writer.write("RetouchText=" + imageRetouchNotes + lineEnd);
			writer.write(color + lineEnd);
		} else {
			writer.write("Retouch=" + lineEnd);
			writer.write("RetouchText=" + lineEnd);
			writer.write("Color=C" + lineEnd);
		}
		
		writer.write(lineEnd);
		
		// write out a stroke node for scaled up layers with a border and no frame
		if (layer.getCanvas().toScreenHeight(1) > 1.0f) {
			if (layer.getAreaOpacity() > 0.0f) {
				if (!hasMask) {
					// This extra node is counted by countCompositeNodes under the same three
					// conditions.
					writeStrokeNode(layer, writer);
				}
			}
		}
	}
	
	/**
	 * Writes the shadow node for a layer from the shadow's image and mask files. A non-zero
	 * rotation turns the shadow bounds around the center of the layer bounds, so the shadow moves
	 * with the layer.
	 */
	private void writeImageLayerNode(Layer layer, Dimension templateSize, float rotation, OutputStreamWriter writer) throws Exception {
		// write out the shadow layer information
		ShadowLayer shadowLayer = layer.getShadow();
		// get the bounds
		Rectangle2D shadowPlacement = shadowLayer.getDisplayBounds();
		if (rotation != 0) 
			shadowPlacement = rotatedBoundsAround(shadowPlacement, layer.getDisplayBounds(), rotation);
		// format the bounds
		shadowPlacement = formatRectArea(shadowPlacement);
		
		String imageFilename = shadowLayer.getHighResFile().getName();
		// write out the layer identifier
		writer.write(imageInfoPrefix);
		writer.write(imageInfoIndex + "Print" + printIndex + "Node" + nodeIndex + closeBracket + lineEnd);
		nodeIndex++;
		
		writer.write("Autocrop=" + 50 + " " + 50 + " "+ 50 + " " +50+" " +100+" " +100+ lineEnd);
				
		writer.write("AutoRotate=" + lineEnd);
		writer.write("Autocroprotation=" + 0 + lineEnd);
		writer.write("Bgcoloropacity=" + lineEnd);
		writer.write("Icolor=" + lineEnd);
		
		// ifile
		if (imageFilename != null) {
			if (imageFilename.indexOf(".") == -1) 
				writer.write("Ifile=" + identity(imageFilename) + ".jpg" + lineEnd);
			else
				writer.write("Ifile=" + identity(imageFilename) + lineEnd);
		} else {
			writer.write("Ifile=" + lineEnd);
		}
		
		writer.write("Ilocation=" + formatRect(shadowPlacement) + lineEnd);
		// justification
		writer.write("Justification=" + lineEnd);
		// mask file
		File maskFile = shadowLayer.getMaskFile();
		if (maskFile != null) {
			if (maskFile.getName().indexOf(".") == -1) 
				writer.write("Maskfile=" + identity(maskFile.getName()) + ".jpg" + lineEnd);
			else
				writer.write("Maskfile=" + identity(maskFile.getName()) + lineEnd);
		} else {
			writer.write("Maskfile=" + lineEnd);
		}
		writer.write("Minfontsize=" + lineEnd);
		writer.write("Overrideimagecrop="+ 1 + lineEnd);
		writer.write("Strokeimagerect=" + lineEnd);
		
		writer.write("Tlocation=" +lineEnd);
		writer.write("Tcolor=" + lineEnd);
		writer.write("Tfont=" + lineEnd);
		writer.write("Text="  + lineEnd);
		writer.write("Tstyle=" + lineEnd);
		writer.write("Tsize=" + lineEnd);
		writer.write("TextAlignment=" + lineEnd);
		writer.write("TLeading=" + lineEnd); 
		writer.write("Wordwrap=" +lineEnd);

		writer.write("Retouch=" + lineEnd);
		writer.write("RetouchText=" + lineEnd);
		
		writer.write("Color=C" + lineEnd);
		
		writer.write(lineEnd);

	}
	
	/**
	 * write out a stroke node from an image layer
	 * @param layer
	 * @param writer
	 */
	private void writeStrokeNode(Layer layer, OutputStreamWriter writer) throws IOException {
		
		// the page image (contains the pic etc)
		ImageSlot pageImage = layer.getFirstArea();
		Dimension layerBounds = pageImage.getPictureSize();
		
		Rectangle2D imageLocation = pageImage.getPageBounds();
		
		imageLocation = formatRectArea(imageLocation);
		
		// shrink the image by the border
		float borderSize = (float)(layer.getAreaOpacity()/250.0d);
		// Inset by half the border on each side: a 50 pixel border is 0.2 inches, so x and y move
		// by 0.1 and width and height shrink by 0.2.
		imageLocation.setRect(imageLocation.getX() + (borderSize/2.0f), imageLocation.getY() + (borderSize/2.0f), imageLocation.getWidth() - borderSize, imageLocation.getHeight() - borderSize);
		
		// write out the layer identifier
		writer.write(imageInfoPrefix);
		writer.write(imageInfoIndex + "Print" + printIndex + "Node" + nodeIndex + closeBracket + lineEnd);
		nodeIndex++;
		
		writer.write("Autocrop=" + 50 + " " + 50 + " "+ 50 + " " +50+" " +100+" " +100 + lineEnd);
		writer.write("AutoRotate=" + lineEnd);
		writer.write("Autocroprotation=" + 0+ lineEnd);
		
		writer.write("Bgcoloropacity=" + 0 + lineEnd);
		writer.write("Icolor=" + lineEnd );
		
		
		// there is no image
		writer.write("Ifile=" + lineEnd);
		writer.write("Ilocation=" + formatRect(imageLocation) + lineEnd);
		writer.write("Justification=" + lineEnd);
		// no mask
		writer.write("Maskfile=" + lineEnd);
		writer.write("Minfontsize=" + lineEnd);
		writer.write("Overrideimagecrop=" + "1" + lineEnd);
		
		// grab the frame color
		Color strokeColor = layer.getAreaColor();
		
		// Example: stroke width 10 in a container 2350 high gives 10 * 2350 / 470 = 50, then 50 /
		// 250 = 0.2 inches.
		float strokeSize = (float)(Double.valueOf(pageImage.getBorderWidth()) * layer.getCanvas().getSize().getHeight()/470.0d);

		// AT SMALL SCALE
		strokeSize = (float)(strokeSize / 250.0);

		writer.write("Strokeimagerect=" + strokeSize + " " + "0 100 " + strokeColor.getRed() + " " + strokeColor.getGreen() + " "+ strokeColor.getBlue() + " " + "0" + lineEnd);
		writer.write("Tlocation=" +lineEnd);
		writer.write("Tcolor=" + lineEnd);
		writer.write("Tfont=" + lineEnd);
		writer.write("Text="  + lineEnd);
		writer.write("Tstyle=" + lineEnd);
		writer.write("Tsize=" + lineEnd);
		writer.write("TextAlignment=" + lineEnd);
		writer.write("TLeading=" + lineEnd); 
		writer.write("Wordwrap=" +lineEnd);

		writer.write("Retouch=" + lineEnd);
		writer.write("RetouchText=" + lineEnd);
		
		writer.write("Color=C" + lineEnd);
		
		
		writer.write(lineEnd);
	}
	
	
	
	
	/**
	 * Example: x -0.5, y 1, width 2 and height 3 give "(-0.5) 1.0 2.0 3.0"; width and height never
	 * get parentheses.
	 */
	private String formatRect(Rectangle2D rect) {
		StringBuffer out = new StringBuffer();
		// negative coordinates are written in parentheses
		out.append ( rect.getX() >= 0 ? String.valueOf((float)rect.getX()) : "(" +String.valueOf((float)rect.getX()) + ")");
		out.append(" " );
		out.append (rect.getY() >= 0 ? String.valueOf((float)rect.getY()) : "(" +String.valueOf((float)rect.getY()) + ")");
		out.append(" " );
		out.append ((float)rect.getWidth());
		out.append(" " );
		out.append ((float)rect.getHeight());
		return out.toString();	
	}
	
	private Rectangle2D scaleRectangle(Rectangle rect) {
		double scale = 250.0;
		return new Rectangle2D.Double((rect.getX()+ shiftX) / scale, (rect.getY() + shiftY)/scale, (rect.getWidth() +padWidth) / scale, (rect.getHeight() + padHeight)/ scale);

	}
	// offsets the rectangle and converts it from 250 dpi pixels to inches
	private Rectangle2D formatRectArea(Rectangle2D rect) {
		// The shifts are added before dividing by 250: x 300 with shiftX -200 gives 0.4 inches.
		double scale = 250.0;
		return new Rectangle2D.Double((rect.getX()+ shiftX) / scale, (rect.getY() + shiftY)/scale, (rect.getWidth() +padWidth) / scale, (rect.getHeight() + padHeight)/ scale);
	}
	/**
	 * True only when all four offsets are 0; writeLayerNode writes this as the last
	 * Strokeimagerect value.
	 */
	private boolean hasNoOffsets() {
		if (shiftX == 0 && shiftY == 0 && padWidth == 0 && padHeight == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Pixel offsets that formatRectArea adds to every node rectangle; computeOffsets sets the
	 * shifts again for each print.
	 */
	private int shiftX = 0;
	private int shiftY = 0;
	private int padWidth = 0;
	private int padHeight = 0;
	
	/**
	 * Shifts node positions so the crop's top-left corner becomes the origin of the print. A crop
	 * starting within 0.01 of an edge is not shifted on that axis. Example: crop x 0.1 on a 2000
	 * pixel wide template gives shiftX -200. Only shiftX and shiftY are set here; padWidth and
	 * padHeight keep their values.
	 */
	private void computeOffsets(CropMask crop, Dimension templateSize) {
		Rectangle2D cropLocation = crop.getBounds();

		double epsilon = 0.01;
		// horizontal
		if (cropLocation.getX() < epsilon) {
			shiftX = 0;				
		} else {
			shiftX = Math.round((float) (cropLocation.getX() * templateSize.getWidth()) * -1);
		}
		
		// vertical
		if (cropLocation.getY() < epsilon) {
			shiftY = 0;
		} else {
			shiftY = Math.round((float)(cropLocation.getY() * templateSize.getHeight() ) * -1);
		}				
	}
	
	/**
	 * Rectangle after a quarter turn inside the container: x takes the old y, y becomes the
	 * container width minus the old right edge, and width and height swap. Example: (10, 20, 30,
	 * 40) in a container 100 wide gives (20, 60, 40, 30).
	 */
	private Rectangle2D.Double rotateRectQuarter(Rectangle2D rect, Dimension containerSize) {
		return new Rectangle2D.Double(rect.getY(), containerSize.getWidth() - rect.getMaxX(), rect.getHeight(), rect.getWidth()); 
	}
	
	/**
	 * The opposite quarter turn: x becomes the container height minus the old bottom edge and y
	 * takes the old x. Example: (10, 20, 30, 40) in a container 100 high gives (40, 10, 40, 30).
	 */
	private Rectangle2D.Double rotateRectOther(Rectangle2D rect, Dimension containerSize) {
		return new Rectangle2D.Double(containerSize.getHeight() - rect.getMaxY(), rect.getX(), rect.getHeight(), rect.getWidth()); 
	}
	
	/**
	 * Takes text in the format "W=H" and appends the specified int to create "W#=H"
	 * @param text the text to modify
	 * @param index the int value to append
	 * @return  appended text
	 */
	public String appendIndex(String text, int index) {
		// if there is no text
		if (text == null) return text;
		// look for the equals
		int equals = text.indexOf("=");
		// if there is no equals, just append the index
		if (equals == -1) return text + String.valueOf(index);
		// get the text before it
		String test = text.substring(0, equals);
		// append the index
		test += String.valueOf(index);
		
		// append the original text after the equals
		test += "=" + text.substring(equals+1);
		// Example: "Color=C" with index 3 gives "Color3=C"; text without '=' gets the index at the
		// end, and null comes back as null.
		return test;
	}
	

	// array list of Strings of: Name=value
	private ArrayList collectOptionLines() {
		 // get the services that are going to be applied to the images
		 ArrayList options = orderData.getImageServices();
		 // the return value
		 ArrayList imageLevel = new ArrayList();
		 
		 
		 // grab the available options
		 for (Iterator i = options.iterator(); i.hasNext(); ) {
		 	// Quantity and excluded options are left to collectOrderAttributes. Image-level
		 	// services are copied whole; other services are written as the bare key with an empty
		 	// value only when they have no results, and services with results are not written
		 	// here.
		 	OrderService s = (OrderService)i.next();
			 // skip quantity options and excluded options
			 if (s.getOption().isQuantityOption() || s.getOption().isSeparator()) continue;
			 
			 if (s.isImageLevel()) {
			 	imageLevel.add(s.getEntry());
			 	continue;
			 }
			 
			 // without results only the key is written
			 if (s.getResultCount() == 0) {
				 // The key keeps its '=': "glossy=X" gives "glossy=". An entry without '=' gives
				 // an empty string. dieCutBillfolds is the only key written with the value TRUE.
				 String key = s.getEntry().substring(0, s.getEntry().indexOf("=")+1);
				 if ("dieCutBillfolds=".equalsIgnoreCase(key)) {
				 	key = "dieCutBillfolds=TRUE";
				 }
				 imageLevel.add(key);
			 }
		 }
		 return imageLevel;
	}
	
	
	
	
	/**
	 * Returns its argument unchanged; every file name written to the file passes through here.
	 */
	private String identity(String s) {
		return s;
	}
	
	// each entry gets an array of toggle selections which is the selected buttons for each of 
	// the toggles
	private ArrayList collectToggleSelections(String id) {
		
		// get the selected options of the entry
		String selected = project.getCurrentOrder().getImageService(id);
		
		// Options number their groups from 1, so group n uses groups[n-1] and group 0 means no
		// group. A ButtonGroup keeps only the last button set selected, so grouped options stay
		// exclusive.
		ButtonGroup[] groups = new ButtonGroup[project.getLab().getToggleGroupCount()];
		for (int i = 0; i< groups.length; i++) groups[i] = new ButtonGroup();
		
		ArrayList options = project.getLab().getOrderLevelOptions();
		HashMap entries = new HashMap();
		
		// iterate through the options adding the toggle buttons
		for (Iterator i = options.iterator(); i.hasNext(); ) {
			OrderOption option = (OrderOption)i.next();
			// don't process seperators
			if ("SEPERATOR".equalsIgnoreCase(option.toString())) continue;
			// create the option's toggle button
			JToggleButton button = option.createView(null, order).getToggleButton();
			
			if (option.getButtonGroup() != 0) groups[option.getButtonGroup()-1].add(button);
			
			if (option.isInitiallySelected()) {
				button.setSelected(true);
			}
			// A stored selection replaces the defaults completely: each button is then selected
			// exactly when its key appears in the stored string.
			if (selected != null) {
				button.setSelected(selected.indexOf(option.getOptionId()) != -1);
			}
			entries.put(option, button);
		}
		// the array list is the key values of the toggle buttons selected
		ArrayList ret = new ArrayList();
		// Keys come back in HashMap order, not the lab's option order, so the order of the retouch
		// codes built from them is not fixed.
		for (Iterator i = entries.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry option = (Map.Entry)i.next();
			if (((JToggleButton)option.getValue()).isSelected()) {
				ret.add(((OrderOption)option.getKey()).getOptionId());
			}
		}
		
		return ret;
		
	}

	// array list of Strings of: Name=value
	private ArrayList collectOrderAttributes() {
		Lab lab = project.getLab();
		// grab the services that are applied to the order
		ArrayList orderOptions = orderData.getOrderServices();
		ArrayList im = new ArrayList();
		// a list of names that where extracted from the order
		ArrayList processedOptionOrderOptions = new ArrayList();
		
		// iterate through the order services and write the summed quantities
		for (int i = 0; i < orderOptions.size(); i++) {
			// Each quantity service becomes "entry=sum of its selected results". The loop below
			// then adds "key=0" for each lab quantity option not found in the order, so every
			// non-excluded quantity option appears even when it was not ordered.
			OrderService option = (OrderService)orderOptions.get(i);
			// only count quantity options
			if (!(option.getOption().isQuantityOption()) || option.getOption().isSeparator()) continue;
			
			String temp = "";
			String name = option.getEntry();
			temp = name + keyValueSeparator + sumQuantity(option);
			im.add(temp);
			processedOptionOrderOptions.add(name);
			
			
		}
		// the remaining quantity options of the lab get a zero
		ArrayList orderLevel  = lab.getOrderLevelOptions();
		for (Iterator i = orderLevel.iterator(); i.hasNext(); ) {
			OrderOption option = (OrderOption)i.next();
			
			
			if (!processedOptionOrderOptions.contains(option.getOptionId()) && (option.isQuantityOption()) && !(option.isSeparator()))
				im.add(option.getOptionId() + keyValueSeparator + "0");
		}
		
		return im;
	}
	
	/**
	 * Adds the parsed quantities of selected results only; with no results the value is "0".
	 */
	private String sumQuantity(OrderService option) {
		ArrayList results = option.getResults();
		int total = 0;
		for (Iterator i = results.iterator(); i.hasNext(); ) {
			OrderResult result = (OrderResult)i.next();
			if (result.isSelected())
			total += QuantityParser.parse(result.getQuantity());
		}
		return String.valueOf(total);
	}

	/**
	 * Bounding box of a picture turned by the given angle. Without crops, the image bounds are
	 * turned about their own center. With crops, the whole picture is first rebuilt around the
	 * crop so that the cropped area fills the image area, the border extra is added around it, and
	 * the corners are turned about the crop center.
	 */
	private Rectangle2D rotatedBounds(Rectangle2D originalImage, Dimension imageGroupSize, CropMask crops, float rotation, double extra) {
		// if there was no crops just rotate the image bounds about its center
		if (crops == null) {
			Rectangle2D extraRotatedImage = ImageScaler.getRotatedBounds(originalImage, rotation);
			Rectangle2D rotatedImage = new Rectangle2D.Double(originalImage.getX()-extraRotatedImage.getWidth()/2+originalImage.getWidth()/2, originalImage.getY()-extraRotatedImage.getHeight()/2 + originalImage.getHeight()/2, extraRotatedImage.getWidth(), extraRotatedImage.getHeight());
			return rotatedImage;
		}
		// width and height of the image container
		double container_width = imageGroupSize.getWidth();
		double container_height = imageGroupSize.getHeight();
		
		double image_width = originalImage.getWidth();
		double image_height = originalImage.getHeight();
		double image_x = originalImage.getX();
		double image_y = originalImage.getY();
		
		double rotated_x = -1.0d;
		double rotated_y = -1.0d;
		double rotated_width = -1.0d;
		double rotated_height = -1.0d;
		
		// the current crop information (unit values)
		Rectangle2D cropLocation = crops.getBounds(); 
		double crop_height = cropLocation.getHeight();
		double crop_width = cropLocation.getWidth();
		
		// size of the cropped area when it fills the image area
		double fit_width;
		double fit_height;
		// Compares crop aspect, in container units, with image aspect. A crop narrower than the
		// image is fitted by width and overflows in height, otherwise it is fitted by height.
		// Example: crop aspect 1 in a 2 by 1 image area gives fit width 2 and fit height 2.
		if (crop_width * container_width / (crop_height * container_height) < image_width / image_height) {
			fit_width = image_width;
			fit_height = image_width * (crop_height * container_height / (crop_width * container_width));
		} else {
			fit_width = image_height * (crop_width * container_width / (crop_height * container_height));
			fit_height = image_height;
		}
		
		// size of the whole picture
		double picture_width = fit_width / crop_width;
		// Dividing by the crop fraction gives the full picture: a fit width of 2 with crop width
		// 0.5 gives a picture 4 wide.
		double picture_height = fit_height / crop_height;
		// origin of the whole picture so the cropped area is centered on the image area
		double origin_x = image_x + image_width / 2.0d - (picture_width * cropLocation.getX() + picture_width * crop_width / 2.0d);
		double origin_y = image_y + image_height / 2.0d - (picture_height * cropLocation.getY() + picture_height * crop_height / 2.0d);
		// the cropped area inside the picture, offset by the border
		Rectangle2D scaledCrop = new Rectangle2D.Double(cropLocation.getX() * picture_width + extra, cropLocation.getY() * picture_height + extra, cropLocation.getWidth() * picture_width, cropLocation.getHeight() * picture_height);
		// the picture including the border
		double frame_width = picture_width + extra * 2.0d;
		double frame_height = picture_height + extra * 2.0d;
		double frame_x = origin_x - extra;
		double frame_y = origin_y - extra;
		Rectangle2D frame = new Rectangle2D.Double(frame_x, frame_y, frame_width, frame_height);
		
		Point2D[] corners = { new Point2D.Double(frame.getMinX(), frame.getMinY()),
							  new Point2D.Double(frame.getMaxX(), frame.getMinY()),
							  new Point2D.Double(frame.getMaxX(), frame.getMaxY()),
							  new Point2D.Double(frame.getMinX(), frame.getMaxY())};
		
		// rotate about the center of the cropped area
		double cx = frame_x + scaledCrop.getX() + scaledCrop.getWidth()/2.0d;
		double cy = frame_y + scaledCrop.getY() + scaledCrop.getHeight()/2.0d;
		
		AffineTransform rot = new AffineTransform();
		rot.rotate(Math.toRadians(rotation), cx, cy);
		// Only the first four entries are filled and read.
		Point2D [] rotated = new Point2D[8];
		rot.transform(corners,0,rotated,0,4);
		
		double[] arrayX = { rotated[0].getX(), rotated[1].getX(), rotated[2].getX(), rotated[3].getX()};
		double[] arrayY = { rotated[0].getY(), rotated[1].getY(), rotated[2].getY(), rotated[3].getY()};
		Arrays.sort(arrayX);
		Arrays.sort(arrayY);
		
		double min_x =  arrayX[0];
		double min_y = arrayY[0];
		double width = Math.abs(arrayX[3] - arrayX[0]);
		double height = Math.abs(arrayY[3] - arrayY[0]);

		return new Rectangle2D.Double(min_x, min_y, width, height);
	}
	
	/**
	 * Turns the rectangle about the center of containerBounds, not about its own center, then
	 * returns the axis-aligned box around it.
	 */
	private Rectangle2D rotatedBoundsAround(Rectangle2D originalImage, Rectangle2D containerBounds, float rotation) {
		Point2D[] corners = { new Point2D.Double(originalImage.getMinX(), originalImage.getMinY()),
								  new Point2D.Double(originalImage.getMaxX(), originalImage.getMinY()),
								  new Point2D.Double(originalImage.getMaxX(), originalImage.getMaxY()),
								  new Point2D.Double(originalImage.getMinX(), originalImage.getMaxY())};
			
			double cx = containerBounds.getX() + containerBounds.getWidth()/2.0d;
			double cy = containerBounds.getY() + containerBounds.getHeight()/2.0d;
			
			AffineTransform rot = new AffineTransform();
			rot.rotate(Math.toRadians(rotation), cx, cy);
			Point2D [] rotated = new Point2D[8];
			rot.transform(corners,0,rotated,0,4);
			
			double[] arrayX = { rotated[0].getX(), rotated[1].getX(), rotated[2].getX(), rotated[3].getX()};
			double[] arrayY = { rotated[0].getY(), rotated[1].getY(), rotated[2].getY(), rotated[3].getY()};
			Arrays.sort(arrayX);
			Arrays.sort(arrayY);
			
			double min_x =  arrayX[0];
			double min_y = arrayY[0];
			double width = Math.abs(arrayX[3] - arrayX[0]);
			double height = Math.abs(arrayY[3] - arrayY[0]);

			return new Rectangle2D.Double(min_x, min_y, width, height);
	}
	
	/**
	 * Turns the rectangle about its own center: a 100 by 50 rectangle turned 90 degrees gives a 50
	 * by 100 box on the same center.
	 */
	private Rectangle2D rotatedBounds(Rectangle2D originalImage, float rotation) {
		Point2D[] corners = { new Point2D.Double(originalImage.getMinX(), originalImage.getMinY()),
								  new Point2D.Double(originalImage.getMaxX(), originalImage.getMinY()),
								  new Point2D.Double(originalImage.getMaxX(), originalImage.getMaxY()),
								  new Point2D.Double(originalImage.getMinX(), originalImage.getMaxY())};
			
			double cx = originalImage.getX() + originalImage.getWidth()/2.0d;
			double cy = originalImage.getY() + originalImage.getHeight()/2.0d;
			
			AffineTransform rot = new AffineTransform();
			rot.rotate(Math.toRadians(rotation), cx, cy);
			Point2D [] rotated = new Point2D[8];
			rot.transform(corners,0,rotated,0,4);
			
			double[] arrayX = { rotated[0].getX(), rotated[1].getX(), rotated[2].getX(), rotated[3].getX()};
			double[] arrayY = { rotated[0].getY(), rotated[1].getY(), rotated[2].getY(), rotated[3].getY()};
			Arrays.sort(arrayX);
			Arrays.sort(arrayY);
			
			double min_x =  arrayX[0];
			double min_y = arrayY[0];
			double width = Math.abs(arrayX[3] - arrayX[0]);
			double height = Math.abs(arrayY[3] - arrayY[0]);

			return new Rectangle2D.Double(min_x, min_y, width, height);
	}
}

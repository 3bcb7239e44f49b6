package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.core.ui.FormPanel;
import com.torberel.ui.GroupComboBox;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.OrderContext;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import layout.TableLayout;

/**
 * BatchOrderPanel.java
 *
 * @description: Utility for automating the process of ordering an
 * image for a size within a group of images
 */
public class BatchOrderPanel extends JPanel {

	/*
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * the dialog containing this panel if shown
	 */
	private JDialog batchDialog = null;

	/**
	 * the current image project
	 */
	private ImageProject manager = null;
	
	/**
	 * intiailly null, but later set to 'this', so it is available
	 * for button listeners
	 */
	private BatchOrderPanel selfPanel = null;

	/**
	 * the print size selected for rectangle mask orders
	 */
	private OrderContext rectangleSize = null;
	
	/**
	 * the print size selected for square orders
	 */
	private OrderContext squareSize = null;
	
	/**
	 * the active LabOrder
	 */
	private LabOrder activeSet = null;

	/**
	 * reference of main image project
	 */
	private ImageMain mainWindow = null;
	
	/**
	 * the title text for this panel
	 */
	String title = AppSettings.smallFonts ? "<html><font size=4><b>Batch Ordering Tool"
			: "<html><font size=5><b>Batch Ordering Tool";
	
	/**
	 * label that says to select a group of images
	 */
	JLabel groupLabel = null;
	
	/**
	 * a list of available groups
	 */
	JComboBox groupCombo = null;
	
	/*
	 * label that says to select an order size from this combo
	 */
	JLabel sizeLabel = null;
	
	/**
	 * label that says this is for horiz/vert crop masks
	 */
	JLabel rectangleMaskLabel = null;
	
	/**
	 * label that says this combo is for square masks
	 */
	JLabel squareMaskLabel = null;
	
	/**
	 * sizes available for horiz/vert crop masks
	 */
	JComboBox rectangleSizeCombo = null;
	
	/**
	 * sizes available for square crop masks
	 */
	JComboBox squareSizeCombo = null;
	
	/**
	 * prompt the user that they need to enter a quantity
	 */
	JFormattedTextField quantityField = null;
	
	/** 
	  * constructor for BatchOrderPanel
	  *
	  */
	public BatchOrderPanel (ImageMain window) {
	
		// keep a reference to the main window
		mainWindow = window;
		
		// obtain reference to currently selected project
		manager = window.getCurrentProject();
		// The order is captured once. Batches go into the order that was current when the panel
		// opened.
		activeSet = manager.getCurrentOrder();
		
		// add all the components to this panel
		selfPanel = this;
		// manager must be set before buildUi, because the combos read the project's sizes and
		// groups.
		buildUi();
		
		// instantiate the JDialog
		double[][] layout = { {TableLayout.FILL}, {TableLayout.FILL}};
		// The dialog is modal, so setVisible below blocks until it is disposed. This constructor
		// returns only after the user closes it.
		batchDialog = new JDialog(window, "Batch Order", true);
		batchDialog.getContentPane().setLayout(new TableLayout(layout));
		batchDialog.getContentPane().add(this, "0,0");
		batchDialog.setResizable(false);
		
		// show the panel, after it has been resized
		int w = 430;
		int h = 410;
		batchDialog.setSize(w, h);
		
		// center it with respect to its parent
		final Rectangle rt = window.getBounds();
		// This centres the dialog on the parent. For a window at x 0 with width 1000, x = 500 -
		// 215 = 285.
		batchDialog.setLocation((int) (rt.getX() + rt.getWidth()/2 - w/2),(int) (rt.getY() + rt.getHeight()/2 - h/2) );
		
		batchDialog.setVisible(true);
	}
	
	/**
	  * create the user interface for this panel
	  */
	 private void buildUi() {

		JPanel imagePanel = null, fitPanel = null,
			scalePanel = null, centeringPanel = null;

		// main layout for this panel
		double[][] layout0 = { {FormPanel.fieldFontSize, TableLayout.FILL, FormPanel.titleFontSize}, {FormPanel.labelFontSize, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED,FormPanel.buttonFontSize}};
		this.setLayout(new TableLayout(layout0));

		
		double[][] buttonLayout = {{.6, FormPanel.gap, .4}, 
		 {TableLayout.PREFERRED, FormPanel.columnWidth, TableLayout.PREFERRED, FormPanel.columnWidth, TableLayout.PREFERRED, FormPanel.gap,  TableLayout.PREFERRED, FormPanel.gap, TableLayout.PREFERRED, FormPanel.columnWidth, TableLayout.PREFERRED}
		};
		JPanel topPanel = new JPanel(new TableLayout(buttonLayout) );
		this.add(topPanel, "1,1");
		topPanel.add(new JLabel(title), "0,0");
		JButton howButton = new JButton ("<html><strong>Batch FAQ</html></strong>");
		howButton.setToolTipText("Batch FAQ");
		howButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent ae) {
				DialogUtils.showMessage(getSelf(BatchOrderPanel.this), getHelpTextFor(BatchOrderPanel.this), "Answers to FAQ", JOptionPane.DEFAULT_OPTION); }
		});
		topPanel.add(howButton, "2,0,f,f");

		// 1. user selects group of images to order
		groupLabel = new JLabel("<html><strong>1) Select a group of images to order:</strong><html>");
		topPanel.add(groupLabel, "0,2,l,c");
		groupCombo = createGroupCombo();
		((JLabel)groupCombo.getRenderer()).setHorizontalAlignment(JLabel.CENTER);
		topPanel.add(groupCombo, "2,2,f,f");
		
		// 2. user selects print sizes to order for
		sizeLabel = new JLabel("<html><strong>2) Select an order size:</strong><html>");
		topPanel.add(sizeLabel, "0,4,l,c");
		rectangleMaskLabel = new JLabel("<html><em>Horizontal or Vertical crop mask:</em></html>");
		topPanel.add(rectangleMaskLabel, "0,6,r,c");
		
		rectangleSizeCombo = createSizeCombo(false);
		((JLabel)rectangleSizeCombo.getRenderer()).setHorizontalAlignment(JLabel.CENTER);
		topPanel.add(rectangleSizeCombo, "2,6,f,c");
		
		squareMaskLabel = new JLabel("<html><em>Square crop mask:</em></html>");
		topPanel.add(squareMaskLabel, "0,8,r,c");
		squareSizeCombo = createSizeCombo(true);
		((JLabel)squareSizeCombo.getRenderer()).setHorizontalAlignment(JLabel.CENTER);
		topPanel.add(squareSizeCombo, "2,8,f,c");
		
		// 3. user enters quantity to order
		topPanel.add(new JLabel("<html><strong>3) Enter the quantity: </strong><html>"), "0,10,l,c");
		// The field starts at 0, which removes the group's batch orders unless the user enters a
		// quantity.
		quantityField = new JFormattedTextField(NumberFormat.getNumberInstance());
		quantityField.setValue(new Long(0));
		quantityField.setHorizontalAlignment(JTextField.CENTER);
		quantityField.setPreferredSize(new Dimension(FormPanel.narrowButtonWidth, FormPanel.buttonHeight));
		topPanel.add(quantityField, "2,10,c,c");
		
		// add bottom panel buttons: generate
		double[][] optionPanelLayout = { {TableLayout.FILL}, {TableLayout.PREFERRED, FormPanel.columnWidth, TableLayout.PREFERRED}};
		JPanel optionPanel = new JPanel(new TableLayout(optionPanelLayout));
		JButton generateButton = new JButton("<html><strong>Generate Batch order</strong></html>");
		generateButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae) {
				// the number format may give a Long or a Double
				int quantity = ((Number)quantityField.getValue()).intValue();
				// quantity was truncated by intValue before validating and ordering, so 2.7
				// becomes 2.
				if (isOrderValidFor(BatchOrderPanel.this, (ImageGroup)groupCombo.getSelectedItem(), ((OrderContext)rectangleSizeCombo.getSelectedItem()), ((OrderContext)squareSizeCombo.getSelectedItem()), quantity)) {
					generateOrderFor(BatchOrderPanel.this, (ImageGroup)groupCombo.getSelectedItem(), ((OrderContext)rectangleSizeCombo.getSelectedItem()), ((OrderContext)squareSizeCombo.getSelectedItem()), quantity);
				}
			}
		});
		optionPanel.add(generateButton, "0,0,c,c");
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae) {
				// Closing pushes the project's current sizes back to the edit panel's size
				// selector before disposing.
				getMainWindow(BatchOrderPanel.this).getEditPanel().getOrderPanel().setOrder(getMainWindow(BatchOrderPanel.this).getCurrentProject());
				getDialog(BatchOrderPanel.this).dispose();
			}
		});
		optionPanel.add(closeButton, "0,2,c,c");
		this.add(optionPanel, "1,3");
		this.validate();
		
	}

	/**
	 * performed once the user specifies that they want to continue and generate
	 * an order for the images specified
	 */
	private void generateOrder(ImageGroup imageGroup, OrderContext rectangleSize, OrderContext squareSize, int quantity) {
		
		// A wait cursor is shown while each image in the group is processed.
		batchDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		// prepareBatchMask reads these fields rather than the parameters, so they must be assigned
		// before the loop.
		this.rectangleSize = rectangleSize;
		this.squareSize = squareSize;
		
		// if quantity is less than zero, change it to zero
		quantity = (quantity < 0 ? 0 : quantity);
		
		// is the ImageGroup available to the active project? If not
		// add it to the available groups
		if (mainWindow.getTabbedPane().getSelectedComponent().equals(mainWindow.getInvoicingPanel()) ) {
			// Only when the invoicing tab is showing does the project receive that panel's group.
			// The same tab check later refreshes its thumbnails.
			manager.addGroup(imageGroup);
		}
		
		// for each image in the group, get the first crop mask and
		// place the order
		Iterator imageKeys = imageGroup.getImageNames().iterator();
		// A quantity of zero removes batch orders.
		while (imageKeys.hasNext()) {
			// Each image gets its batch mask, made when it has none. A type 3 mask is ordered at
			// the square size and any other type at the rectangle size. With quantity 0, the mask
			// is dropped again unless some order still uses it.
			ImageItem currentItem = manager.getImageByKey((String)imageKeys.next());
			
			// prepare the batch mask to use 
			CropMask batchMask = prepareBatchMask(currentItem);
			
			// add the quantity for this item to the active order
			activeSet.addQuantityAndNotify(currentItem, batchMask, (batchMask.getCropType()==3) ? this.squareSize : this.rectangleSize, quantity, false);
			
						
			// if the quantity for the order item is zero, remove the mask that
			// was created for the batch order
			if (quantity == 0 &&  manager.findOrdersWithImage(currentItem, batchMask).size() == 0) {
				// the batch mask may be the only batch mask for this image, so remove
				// it if that is the case;
				currentItem.removeCropMask(batchMask);
			}
			
			
		}
		
		// save, so the recently added item order can be used
		manager.saveOrder(activeSet);
		
		// make sure that the available crop masks are updated to show up
		// in the thumnails view
		if (mainWindow.getTabbedPane().getSelectedComponent().equals(mainWindow.getInvoicingPanel()) ) {
			manager.setActiveGroup(imageGroup);
			   mainWindow.getInvoicingPanel().buildToolBar();
				
		}
		mainWindow.getEditPanel().refresh();

		// set the default cursor
		batchDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		
		// notify the user that order was added successfully
		DialogUtils.showMessage(batchDialog, "<html>Batch order complete!", "Success!",JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * checks whether the options the user specified are valid for which
	 * type of order is being sent.
	 */
	private boolean isOrderValid(ImageGroup imageGroup, OrderContext rectangleSize, OrderContext squareSize, int quantity) {
		
			// Returns true only when the order may proceed. Every refusal shows its own message
			// first.
			boolean retVal= false;

			// 1. make sure ImageGroup has at least one image
			// before continuing
			if (imageGroup.getImageNames() != null && (imageGroup.getImageNames()).size() != 0) {

				// 2. make sure that quantity is not negative before allowing
				// the user to order an image
				if (quantity < 0) {
					// Negative values are refused here. Zero is not, and generateOrder removes the
					// batch orders for it.
					DialogUtils.showMessage(batchDialog, "<html>No quantity was specified. Please specify<p>a quantity to place an order.", "No images",JOptionPane.WARNING_MESSAGE);
				} else {

					// 3. make sure that quantity matches integral multiple of units for sizes
					// specified, otherwise display error message and prompt to change quantity
					String errorMessage = new String();
					int rectMultiple = -1;
					int squareMultiple = -1;

					if (rectangleSize != null && squareSize != null) {
						rectMultiple = rectangleSize.getQuantityMultiple();
						squareMultiple = squareSize.getQuantityMultiple();

						// Quantity must be a multiple of both unit sizes: with multiples 2 and 3,
						// a quantity of 6 or 12 passes but 4 fails.
						retVal = (quantity % rectMultiple == 0) && (quantity % squareMultiple == 0);
						
						if (!retVal) {

							errorMessage = "<html>";
							// A multiple of 1 divides any quantity, so a failure with rectMultiple
							// 1 came from the square size. The next branch is the reverse case.
							if (rectMultiple == 1) { // only square order
								errorMessage= new StringBuffer(String.valueOf(errorMessage)).append("PLEASE NOTE: The print size : <p><p>").append(squareSize).append("</font><p><p>").append("Requires that you order in quantities of ").append(squareMultiple).append(".<p>").toString();
							} else if (squareMultiple == 1) { // only rect order
								errorMessage= new StringBuffer(String.valueOf(errorMessage)).append("PLEASE NOTE: The print size : <p><p>").append(rectangleSize).append("</font><p><p>").append("Requires that you order in quantities of ").append(rectMultiple).append(".<p>").toString();
							} else {
								// both rect and square choose sizes that are greater than 1
								errorMessage= new StringBuffer(String.valueOf(errorMessage)).append("PLEASE NOTE: Both print sizes you selected requre that <p>you order in quantities other than what you specified. Please <p>order in the following quantities : <p><p>").append(rectangleSize).append("<font size=3> quantities of ").append(rectMultiple).append("<p><p>").append(squareSize).append("<font size=3> quantities of ").append(squareMultiple).append("<p><p>").toString();

							}

							errorMessage= new StringBuffer(String.valueOf(errorMessage)).append("Please change your quantity and try again.").toString();
							DialogUtils.showMessage(this, errorMessage, "Change Quantity",JOptionPane.WARNING_MESSAGE);

						}	
					} else if (rectangleSize == null && squareSize == null) {

						// 4. make sure that at least one order size was specified
						// before continuing
						DialogUtils.showMessage(this, "<html><strong><p align=center>You must select a size/product for rectangular and/or square cropped images!</strong></html>", "No Size Selected",JOptionPane.WARNING_MESSAGE);
						

					} else if (rectangleSize == null){
						// 5. some of the images in this batch order are not
						// square, so give the user the option to confirm that 
						// they have no rectangular masks in this set of images
						rectMultiple = squareSize.getQuantityMultiple();
						squareMultiple = squareSize.getQuantityMultiple();

						// With one size missing, no multiple check is made. The user only
						// confirms, and OK alone makes the order valid.
						int confirmChoice = JOptionPane.showConfirmDialog(this, 
							"<html><strong><p align=center>You have not selected a size for rectangular images.</strong><p align=center>If you choose to continue,<p align=center>please confirm that you have no rectangular images in this order!</html>", 
							"No Size Selected",JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE);

						// if confirm selected, proceed with the order
						if (confirmChoice == JOptionPane.OK_OPTION) {
							retVal = true;
						}
					} else {
						// no square size was selected, so give the user the option
						// to confirm that they have no square masks in this set of images
						rectMultiple = rectangleSize.getQuantityMultiple();
						squareMultiple = rectangleSize.getQuantityMultiple();
						int confirmChoice = JOptionPane.showConfirmDialog(this, 
								"<html><strong><p align=center>You have not selected a size for square images.</strong><p align=center>If you choose to continue,<p align=center>please confirm that you have no square images in this order!</html>", 
								"No Size Selected",
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE);

						// if confirm selected, proceed with the order
						if (confirmChoice == JOptionPane.OK_OPTION) {
							retVal = true;
						}

					}
				}

			} else {
				// 1. ImageGroup has no images in it, so inform user to select
				// another group to place an order
				DialogUtils.showMessage(batchDialog, "<html>There are no images in the group you selected. Please <p>add images to this group, or select a different group <p>to place an order for.", "No images",JOptionPane.WARNING_MESSAGE);
			}

			return retVal;
	}
	
	/**
	  * creates the combo box listing the available sizes for the project on the
	  * top panel
	  *
	  */
	 private JComboBox createSizeCombo(boolean isSquare) {
		
		GroupComboBox categoryCombo = new GroupComboBox();
		ArrayList items = manager.getAvailableSizes(true);
		 // The list is reversed in place before filtering, so the combo shows sizes in the
		 // opposite order to the project.
		 Collections.reverse(items);

		// only add rectangular crop masks if isSquare is false, otherwise
		// add only square crop masks
		for (Iterator sizes = items.iterator(); sizes.hasNext(); ) {
			OrderContext currentSize = (OrderContext)sizes.next();
				// An aspect ratio of exactly 1.0 goes only to the square combo and every other
				// ratio only to the rectangle combo, so each size appears in just one of them.
				if (!isSquare && currentSize.getAspectRatio() != 1.0) {
					categoryCombo.addItem(currentSize);
				} else if (isSquare && currentSize.getAspectRatio() == 1.0) {
					categoryCombo.addItem(currentSize);
				}
		}
		return categoryCombo;
	}
	 
	
	/**
	  * creates the combo box listing the available groups for the ittem on the
	  * top panel
	  *
	  */
	 private JComboBox createGroupCombo() {
		
		GroupComboBox categoryCombo = new GroupComboBox();
		manager.populateGroupComboBox(categoryCombo, true, false);
		return categoryCombo;
	}
	
	/**
	 * get a string with some word to describe how batch ordering works
	 */
	private String getHelpText() {

		String helpText =  "<html><b>What does the Batch ordering tool do?</b><p>The Batch ordering tool automates the process of specifying a size <p>and quantity for a group of images. It does the same task as you stepping <p>through each image to place an order for it. <p><p><b>How will Batch ordering affect my other existing orders?</b><p>Your existing orders (for existing crop masks) will not be changed. The<p>Batch tool will create a Batch Mask (the same thing as a Crop Mask, <p>just with a different name), and will add or remove orders for this Mask.<p><p><b>What Crop Mask will the order be placed for?</b><p>The Batch tool only places orders using a Batch Mask. If a Batch Mask <p>does not already exist for an image, one will be automatically created <p>for you. The program automatically looks at the first Crop Mask in <p>your list, and best fits the new Batch Mask to the first Crop Mask's <p>dimensions. This new Batch Mask has the same functionality as a regular <p>Crop Mask, just with a different name for you to easily identify it. The <p>Batch  Mask will show up in your list of Crop and Album Masks.<p><p><b>Can I remove Batch orders once I create them?</b><p>Yes, you can remove orders by specifying a quantity of 0 in the <p>quantity field of the Batch tool. PLEASE NOTE: Removing orders <p>using the method just specified will only affect the orders for a Batch <p>Masks, and will not affect your other orders. If it turns out that the <p>quantity for a specific Batch Mask is zero, then that Batch Mask will <p>be automatically removed for you. You can also remove a batch order from<p>the Edit / Order screen by selecting the yellow/tan Batch thumbnail, and<p>setting its order size's quantity to 0.";
		return helpText;
	}
	
	/**
	 * prepares the batch mask to use for the raw image provided. It will look at the
	 * mask list and select the first mask provided for the image, it will then
	 * create a new batch mask and best fit it to the first crop mask. Assumption: if no
	 * crop mask exists, then one is created
	 */
	private CropMask prepareBatchMask(ImageItem image) {
				
		Shape imageBound = null;
		Shape maskBound = null;
		
		double scale = 1.0;
		int maskType = 3;
		
		// 1. get the first mask for this imageItem as exist in the active order
		ArrayList allImageMasks = image.getCropMasksFor(activeSet);
		CropMask firstMask = null;
		// With no mask in the active order, a default mask is created, updated and added, so
		// firstMask is never null below.
		if (allImageMasks.size() == 0) {
			firstMask = image.createDefaultMask(AppSettings.getDefaultAspectRatio());
			firstMask.update(image.getName());
			image.addCropMask(firstMask, false); 	 // save right away
		} else {
			firstMask = (CropMask) allImageMasks.get(0);
		}
		
		// 2. create a mask that is of the same type as the first mask
		if (rectangleSize != null && (firstMask.getCropType() == 1 || 
					firstMask.getCropType() == 2)) {
			// Types 1 and 2 keep their type and take the rectangle size's aspect ratio when a
			// rectangle size is set. Any other type, or no rectangle size, yields a type 3 mask
			// at scale 1.0.
			maskType = firstMask.getCropType();
			scale = rectangleSize.getAspectRatio();
		
		} 
		// A batch mask (made with type 3) of this crop type that the image already has is used
		// again, so a new batch order sets its quantities and a quantity of 0 removes them.
		for (Iterator masks = image.getCropMasks().iterator(); masks.hasNext();) {
			CropMask mask = (CropMask) masks.next();
			if (mask.getType() == 3 && mask.getCropType() == maskType) {
				return mask;
			}
		}
		// The new mask is then fitted to the first mask's region: to its width for type 1 and to
		// its height for every other type. It takes the first mask's angle when there is one.
		CropMask batchMask = new CropMask(new Rectangle2D.Double(0, 0, 1, 1), maskType, 3);
		
		// 3. position this new mask to be best fit with the first mask
		
					
			if (firstMask.getCropType() == 1) {
				//  long side is horizontal
				
				 batchMask.setCropRect(CropMask.fitToWidth(firstMask.getBounds(), scale, image.getRotatedSize() ));
					
					
			} else { 
				//  other mask types
				batchMask.setCropRect(CropMask.fitToHeight(firstMask.getBounds(), scale, image.getRotatedSize() ));
			}
			
			if (firstMask.hasAngle()) { // set angle
				batchMask.rotate(firstMask.getRotation(), image.getRotatedSize());
			}

			imageBound = null; 
		    maskBound = null;
		batchMask.update(image.getName());
		
		// set locking flag
		image.lockMask(batchMask);
		
		// return 
		return batchMask;
	}
	

	/**
	 * These static accessors let the anonymous listeners reach this panel's members and methods.
	 */
	static JDialog getDialog(BatchOrderPanel panel) {
		return panel.batchDialog;
	}
	
	static ImageMain getMainWindow(BatchOrderPanel panel) {
		return panel.mainWindow;
	}
	
	
	static BatchOrderPanel getSelf(BatchOrderPanel screen) {
		return screen.selfPanel;
	}
	static String getHelpTextFor(BatchOrderPanel screen) {
		return screen.getHelpText();
	}
	static boolean isOrderValidFor(BatchOrderPanel screen, ImageGroup imagesGroup,  OrderContext rectSize, OrderContext squareSize, int qty) {
		return screen.isOrderValid(imagesGroup,   rectSize, squareSize, qty);
	}
	static void generateOrderFor(BatchOrderPanel panel, ImageGroup group, OrderContext rectSize, OrderContext squareSize, int qty) {
		panel.generateOrder(group, rectSize, squareSize, qty);
	}
	
	
}

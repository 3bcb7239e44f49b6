package com.torberel.client;

import com.torberel.client.album.flush.EditorView;
import com.torberel.client.network.ConnectionManager;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.OrderContext;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import layout.TableLayout;

//======================================================================================================

//	 The ExternalEditorSetup sets up the external editor to be used on the image.
public class ExternalEditorSetup extends JPanel implements ActionListener {
	//======================================================================================================
	private Component parentComponent = null;		// The parent component of the setup
	private ImageMain mainWindow = null;			// The main window this panel belongs to
	private JLabel programLabel = new JLabel();		// The label holding the filename and path of the editor.
	private ImageItem image = null;					// The image to edit
	private JDialog setupDialog = null;				// The dialog showing all this crap
	private boolean needsSetup = false;				// The program needs to setup
	private EditorView sourceView = null;			// The source view that the setup was called from
	private boolean setupShown = false;				// The setup has been shown at least once
	private File remoteTempFile = null;				// If we are working on a remote image, this will contain the temp file we made for it
	
	//======================================================================================================
	// 			The ImageMain passes itself in.
	//======================================================================================================
	public ExternalEditorSetup(ImageMain mainWindow, ImageItem image)
	{
		this.mainWindow = mainWindow;
		this.image = image;
		this.parentComponent = mainWindow;
		
		if ("".equals(AppSettings.getEditorPath())) {
			needsSetup = true;
			// The setup dialog is modal, so the constructor blocks here until it is closed.
			showSetup();
		}else{
			testOpenImage(false);
		}
	}

	//======================================================================================================
	// 			Alternate constructor that is EditorView aware. Called from an EditorView
	//======================================================================================================
	public ExternalEditorSetup(ImageMain mainWindow, ImageItem image, EditorView sourceView)
	{
		this.sourceView = sourceView;
		this.mainWindow = mainWindow;
		this.image = image;
		// sourceView must not be null here. Its frame owns the dialogs.
		this.parentComponent = sourceView.getFrame();
		
		if ("".equals(AppSettings.getEditorPath())) {
			needsSetup = true;
			showSetup();
		}else{
			testOpenImage(false);
		}
	}

	//======================================================================================================
	// 			Puts up the setup dialog
	//======================================================================================================
	private void showSetup()
	{
		setupShown = true;
		// The owner must be a Frame or a Dialog; any other component fails the cast below.
		if (parentComponent instanceof Frame) {
			setupDialog = new JDialog((Frame)parentComponent, "External Editor Setup", true);
		}else{
			setupDialog = new JDialog((Dialog)parentComponent, "External Editor Setup", true);
		}
		// While the setup is open, later messages are parented to it so they appear above the
		// modal dialog. closeSetup points it back to a non-dialog owner.
		parentComponent = setupDialog;
		
		int width = 450;
		if (AppSettings.isMac)
		{
			width = 480;
		}
		setupDialog.setSize(width, 200);
		setupDialog.setResizable(false);
		// The title-bar close goes through closeSetup, like the Close button, so the owner is
		// reset and any pending launch runs.
		setupDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setupDialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we)
			{
				closeSetup();
			}
		});
		
		// TableLayout sizes above 1 are pixels, fractions share the leftover space, and -1 fills.
		// Columns are 10px margin, 45% and 55% of the rest for the first two buttons, and 110px
		// for Close. Rows hold 80px of text, a 28px program row and a 30px button row.
		double[][] size =
		{
			{10, 0.45, 5, 0.55, 5, 110, 10},
			{10, 80, 28, 10, 30, 1, 30, 10}
		};
		// A setup shown again on this editor starts from an empty panel.
		this.removeAll();
		this.setLayout(new TableLayout(size));		
		
		final String GENERAL_1 =
			"<html><font size=4><b>External Image Editor Setup</font></b>"+
			"<p><p><font size=3>Press the Locate button below and select the program you would like "+
			"to edit images in. NOTE: You must select the program itself and NOT a shortcut or alias.";
		this.add(new JLabel(GENERAL_1),"1,1,5,1");
		
		double[][] sizeProgram =
		{
			{65, 3,-1      },
			{-1     	       }
		};
		JPanel panelProgram = new JPanel(new TableLayout(sizeProgram));
		panelProgram.add(new JLabel("<html><b>Program :"),"0,0");
		String programPath = AppSettings.getEditorPath();
		String programName = "Press the Locate Program button";
		// Treats both a null and an empty path as no program chosen.
		if (!"".equals(programPath) && programPath != null) {
			programName = new File(programPath).getName();
		}
		programLabel.setText(programName);
		panelProgram.add(programLabel,"2,0");
		this.add(panelProgram,"1,2,5,2");
		
		JButton locateProgramButton = new JButton("Locate Program...");
		locateProgramButton.setName("locateprogram");
		locateProgramButton.addActionListener(this);
		this.add(locateProgramButton, "1,4");

		JButton testOpenImages = new JButton("Test Opening Images");
		testOpenImages.setName("testopeningimages");
		testOpenImages.addActionListener(this);
		this.add(testOpenImages, "3,4");
		
		JButton close = new JButton("Close");
		close.setName("close");
		close.addActionListener(this);
		this.add(close, "5,4");
		
		setupDialog.getContentPane().add(this);
		setupDialog.setLocationRelativeTo(parentComponent);
		setupDialog.validate();
		setupDialog.setVisible(true);
	}
	
	//======================================================================================================
	// 		Closes the dialog and opens the image if the editor was just set up
	//======================================================================================================
	private void closeSetup()
	{
		setupDialog.dispose();
		setupDialog = null;
		parentComponent = (sourceView == null ? mainWindow : sourceView.getFrame());		// make sure the parent component is reset
		
		// Only a setup forced by a missing editor path goes on to open the image, and only if a
		// program was chosen meanwhile.
		if (needsSetup && !"".equals(AppSettings.getEditorPath())) {
			testOpenImage(false);
		}
	}
	
	//======================================================================================================
	// 		Brings up the dialog to locate the executable
	//======================================================================================================
	private void locateProgram()
	{
		String programPath = AppSettings.getEditorPath();
		// The chooser starts at the saved program if there is one, otherwise in the default
		// directory.
		File programFile = (programPath != null && !"".equals(programPath) ? new File(programPath) : FileUtils.getDefaultDirectory());

		JFileChooser programChooser = new JFileChooser(programFile);
		programChooser.setMultiSelectionEnabled(false);
		if (AppSettings.isMac) {
			// Mac applications are bundle directories, so directories must be selectable.
			programChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		}
		programChooser.setDialogTitle("Locate Program");
		if (programChooser.showDialog(parentComponent, "Select") == JFileChooser.APPROVE_OPTION) {
			programFile = programChooser.getSelectedFile();
			programLabel.setText(programFile.getName());
			// The path is saved as soon as it is chosen, not when the dialog closes.
			AppSettings.setEditorPath(programFile.getAbsolutePath());
			AppSettings.save();
		}
	}
	
	//======================================================================================================
	// 		Tries to open an image
	//======================================================================================================
	private void testOpenImage(final boolean isAfterLocate)
	{
		(new Thread(
			new Runnable() {
				// This runs off the event thread because locating, copying, launching and waiting
				// for the user's OK all block. When isAfterLocate is true it is only a test launch
				// and never applies changes.
				public void run()
				{					
					// Make sure the image has been located
					if (!ensureImageLocated()) {
						return;
					}

					// Make sure the image is writable
					if (!copyReadOnlyImage()) {
						return;
					}
					
					// We need to do this differently for the Mac
					String[] command;
					String[] commandforMac;
					
					command = new String[2];
					commandforMac = new String[4];
					command[0] = AppSettings.getEditorPath();
					command[1] = image.getOriginalFile().getAbsolutePath();
					
					if (AppSettings.isMac)
					{
						commandforMac[0] = "open";
						commandforMac[1] = "-a";
						commandforMac[2] = AppSettings.getEditorPath();
						commandforMac[3] = image.getOriginalFile().getAbsolutePath();
						command = commandforMac;
						
						// If the stored path does not exist, the bundle suffix is added, e.g.
						// "/Applications/Editor" becomes "/Applications/Editor.app".
						File editorFile = new File(command[2]);
						if (!editorFile.exists()) {
							command[2] = command[2] + ".app";
						}
					}	
					
					try {
						// exec returns as soon as the process starts and does not wait for the
						// editor to close. That is why the user is asked to press OK after saving.
						// IOException means only that the launch itself failed.
						Runtime.getRuntime().exec(command);
					}catch(IOException io) {
						System.out.println("THERE WAS AN ERROR TRYING TO OPEN THE IMAGE IN AN EXTERNAL EDITOR "+io);

						String message =
							"<html>There was a problem opening the image in the <p>"+
							"Editor. Please make sure you have specified the correct <p>"+
							"path to the Editor in the setup. Use the Test Open Image <p>"+
							"to test opening images in the editor you select.";
						if (isAfterLocate) {
							message =
							"<html>The Editor is not setup correctly. Please check to make <p>"+
							"sure you selected the correct program file and try <p>"+
							"again.";						
						}
						JOptionPane.showMessageDialog(parentComponent, message, "Error Opening Image", JOptionPane.ERROR_MESSAGE);
						
						// make sure the setup shows up if it is not showing and has not been shown yet
						if (setupDialog == null && !setupShown) {
							showSetup();
						}
						return;
					}	
					
					// at this point it looks okay, so we can only assume the editor
					// opened the image correctly
					if (isAfterLocate) {
						DialogUtils.showMessage(parentComponent, "<html>Please wait a couple of seconds. If your image <p>does not open in the program you selected, please <p>go back and try to reselect the program.", "Testing...", JOptionPane.INFORMATION_MESSAGE);
					}else{
					
						// We then need to wait for the user to do some work with
						// it and then update the image
						final String MESSAGE =
							"<html>After you edit the image, save the changes to <p>"+
							"the same image file. Once saved, please press <p>"+
							"the OK button. <p><p>WARNING: Do not rotate or crop the image <p>"+
							"outside "+ImageMain.productName+". <p><p>"+
							"Push Cancel to stop without updating the image.";
						String[] options = { "Cancel", "OK", "Setup" };
						int chosenOption = JOptionPane.showOptionDialog(parentComponent, MESSAGE, "Please Wait. Opening Image...", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
						// Option indices follow the array order: 0 Cancel, 1 OK, 2 Setup. Closing
						// the prompt returns -1, which, like Cancel, updates nothing. Reordering
						// the options means changing these checks.
						if (chosenOption == 1) {	// ok was pressed	
							applyEditedImage();
						}else if (chosenOption == 2) {	// setup was pressed
							// Setup opened from here leaves needsSetup unchanged, so closing it
							// does not launch the editor again.
							showSetup();
						}
					}
				}
			}
		)).start();
	}
	
	//======================================================================================================
	// 		The image has been edited. Apply all the changes
	//======================================================================================================
	private void applyEditedImage()
	{
		BufferedImage memoryImage = null;		// The image we load from the file

		// make sure the image is still where it was originally
		if (!ensureImageExists()) {
			return;
		}
		
		// put up an indicator that we are working. the image could be very large and that would slow down part of this

		parentComponent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// The updating dialog is not modal, so showing it does not block this thread. Every exit
		// path below disposes it and resets the cursor.
		JDialog updating = createUpdatingDialog();
		updating.setLocationRelativeTo(parentComponent);
		updating.setVisible(true);
		
		// load the image from disk
		try {
			// Out of memory is caught apart from other failures so memory can be freed and the
			// size warning shown. memoryImage is still null here, so the release only runs the
			// collection passes. A file no reader knows gives no image, which counts as a bad one.
			memoryImage = ImageScaler.loadImage(image.getOriginalFile());
			if (memoryImage == null) throw new IOException("not an image: " + image.getOriginalFile());
		}catch(OutOfMemoryError ofm) {
			System.err.println(" out of memory after updaing image in external editor "+ofm);
			parentComponent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			updating.dispose();
			releaseImage(memoryImage);			
			System.gc();
			System.gc();
			showImageTooBigWarning();
			return;
		}catch(Exception e) {
			showBadImageWarning();
			updating.dispose();
			parentComponent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		
		
		// make sure the image dimensions remain the same
		if (!checkImageDimensions(memoryImage.getWidth(), memoryImage.getHeight())) {
			releaseImage(memoryImage);			
			updating.dispose();
			parentComponent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}

		// set the image in the image item	
		try {
			image.setImage(memoryImage);
		}catch(IOException io) {
			releaseImage(memoryImage);
			updating.dispose();
			parentComponent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			System.err.println("Could not read file"+io);
			String security =
				"<html>There was a problem updating the low resolution images <p>"+ImageMain.productName+". Please press the Edit Image button <p>"+
				"again, and then the OK button, to attempt to update this <p>"+
				"image again. If all else fails, add this image to the <p>"+
				"project again, and replace any orders for the old image <p>"+
				"with the new image. Also refer to the following error <p><p>"+io;
			DialogUtils.showMessage(parentComponent, security,"Error Updating Images", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// dispose of this image in memory
		releaseImage(memoryImage);
		updating.dispose();
		
		boolean updated = true;
		// After a failed upload there is no repaint and no success message.
		if (remoteTempFile != null) {
			updated = pushRemoteImage();
		}
		parentComponent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		if (!updated) {
			return;
		}
		
		// now repaint as needed
		if (mainWindow.getEditPanel().getCurrentImage() == image) {
			mainWindow.getEditPanel().showImage(image);
		}
		
		if (sourceView != null) {
			sourceView.repaintView();
		}
		
		DialogUtils.showMessage(parentComponent, "Update Success!","Success", JOptionPane.INFORMATION_MESSAGE);
	}
	
	//======================================================================================================
	// 		Get rid of that image and garbage collection in that order.  This will go a long way
	//  	toward getting rid of the dreaded out of memory error messages.
	//======================================================================================================
	private void releaseImage(BufferedImage image)
	{
		if (image != null) {
			image.flush();
			image = null;
		}
	
		for (int i = 0; i < 5; i++)
		{
			System.runFinalization();
			System.gc();
			System.gc();
		}
	}	

	//======================================================================================================
	// 		Makes sure that the image still exists in the location we originally got it from
	//======================================================================================================
	private boolean ensureImageExists()
	{
		// Asks until the file is back or Cancel (index 1) is pressed. Closing the prompt returns
		// -1, which checks again and asks once more.
		do {
			if (image.getOriginalFile().exists()) {
				return true;
			}

			final String SECURITY =
				"<html>The image file is no longer where it was originally located at: <p><p>"+
				image.getOriginalFile().getAbsolutePath()+"<p><p>"+
				"The image must be in this location if we are going to update <p>"+
				"it in "+ImageMain.productName+". Please make sure the image name and <p>"+
				"extension (e.g. .tif or .jpg) are as they are stated above <p>"+
				"and press the OK button. Press the Cancel button to stop the <p>"+
				"updating of this image.";
			String[] options = { "OK", "Cancel" };
			int chosenOption = JOptionPane.showOptionDialog(parentComponent, SECURITY,"Could Not Locate Image", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			if (chosenOption == 1) {
				return false;
			}
		}while(true);
	}
	
	//======================================================================================================
	// 		Creates a dialog that no user can do anything with while the method runs.
	//======================================================================================================
	private JDialog createUpdatingDialog()
	{
		// Built without an owner and not modal. The caller shows it and must dispose it.
		JDialog dialog = new JDialog();
		dialog.setTitle("Updating");
		
		double[][] size =
		{
			{-1},
			{-1}
		};
	
		dialog.getContentPane().setLayout(new TableLayout(size));
		// "c,c" centres the label in the single filling cell.
		dialog.getContentPane().add(new JLabel("<html><font size=4><b><align=center>Please Wait..."), "0,0,c,c");
		
		int width = 175;
		if (AppSettings.isMac) {
			width = 250;
		}
		dialog.setResizable(false);
		dialog.setSize(width, 50);
		return dialog;
	}
	
	//======================================================================================================
	// 		The image appears to be too big to hold in memory.
	//======================================================================================================
	private void showImageTooBigWarning()
	{
		final String MESSAGE1 = 
			"<html>WARNING: We were not able to update the image in "+ImageMain.productName+"! <p>"+
			"The image file was bigger than was possible to hold in memory for <p>"+
			"updating the low resolution images in "+ImageMain.productName+"."+
			"To better understand how to avoid this issue, go to our <p>"+
			"knowledgebase website at http://www.picturo.example/website/support/esupport/index.php<p>"+
			"look for Outof Memory error<p>";
		DialogUtils.showMessage(parentComponent, MESSAGE1,"Image Too Big", JOptionPane.ERROR_MESSAGE);
	}

	//======================================================================================================
	// 		The image is probably corrupt or not a proper image.
	//======================================================================================================
	private void showBadImageWarning()
	{
		final String MESSAGE1 = 
			"<html>WARNING: There was an error updating the image in "+ImageMain.productName+"! <p>"+
			"Either the image data is corrupt or the file is not actually <p>"+
			"a valid image file. Please use JPEG, JPEG, TIF, TIFF, image <p>"+
			"files only.";	
		DialogUtils.showMessage(parentComponent, MESSAGE1,"Bad Image File", JOptionPane.ERROR_MESSAGE);
	}
	
	//======================================================================================================
	// 		Checks that the image dimensions have not changed, and adjusts the crops if they have
	//======================================================================================================
	private boolean checkImageDimensions(double width, double height)
	{
		// check if the width and height are the same as before
		Dimension origSize = image.getOriginalSize();
		// Exact pixel match against the size recorded when the image was added.
		if (origSize.getWidth() == width && origSize.getHeight() == height) {
			return true;
		}
		
		// check if the height and width are same if changed by 90 degrees 
		if (origSize.getWidth() == height && origSize.getHeight() == width) {
			ImageSizeDialog sizeDialog = new ImageSizeDialog(mainWindow, image, 0);
			return sizeDialog.accepted;
		}
		
		// it seems as though the image has been modified outside this application
		final String SECURITY =
			"<html>WARNING: We have detected that the image dimensions have been modified <p>"+
			"outside "+ImageMain.productName+". If you continue, the crops for this image <p>"+
			"will be changed. As a result, you will need to review all of your crops <p>"+
			"for this image.";
		String[] options = { "Cancel", "Continue" };
		int chosenOption = JOptionPane.showOptionDialog(parentComponent, SECURITY,"Image Size Changed", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[1]);
		// Only Continue (index 1) rebuilds the sizes and crops. Anything else returns false with
		// nothing changed.
		if (chosenOption == 1) {
			// fix all dimensions and adjust crops
			mainWindow.setCursor(Cursor.WAIT_CURSOR);			// set busy cursor
			BufferedImage memoryImage = null;
			
			// load the image from disk
			try {
				memoryImage = ImageScaler.loadImage(image.getOriginalFile());
			}catch(OutOfMemoryError ofm) {
				System.err.println(" out of memory after updaing image in external editor "+ofm);
				parentComponent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				releaseImage(memoryImage);			
				System.gc();
				System.gc();
				showImageTooBigWarning();
			}catch(Exception e) {
				showBadImageWarning();
			}
			// Nothing changes when the image could not be loaded.
			if (memoryImage == null) {
				mainWindow.setCursor(Cursor.DEFAULT_CURSOR);
				return false;
			}

			// set the dimensions that we know have changed
			try {
				image.setOriginalSize(ComponentUtils.getImageDimensions(image.getOriginalFile()));
				// Width and height swap when the rotation is an odd multiple of 90. For example,
				// 270/90 = 3, 3%2 = 1, so they swap; 180/90 = 2, so they stay.
				if (image.getRotation() / 90 % 2 != 0) {
					image.setDisplaySize(new Dimension(image.getOriginalSize().height, image.getOriginalSize().width));
				}else{
					image.setDisplaySize(image.getOriginalSize());
				}
				
				// set the original image from file
				image.setImage(memoryImage);
				
				// now fix up all the crops on this customers crop editor
				ArrayList crops = image.getCropMasks();
				ArrayList lines = null;
				
				// go thru each crop and update it
				for (int i = 0; i < crops.size(); i++)
				{
					CropMask crop = (CropMask)crops.get(i);
					int orientation = 1;
					// The first order line for this image and crop supplies the print size whose
					// ratio shapes the new crop. A crop with no order lines collapses to a 1x1
					// rectangle below.
					lines = mainWindow.getCurrentProject().getCurrentOrder().getQuantitiesForCrop(image, crop);
					
					if (lines.size() > 0) {
						OrderContext size = ((ImageOrder.Qty)lines.get(0)).size;
						double zoom = mainWindow.getEditPanel().getZoom();
						Rectangle2D imageMonitor = new Rectangle2D.Double(0, 0, 1, 1);
	
						// figure out what the orientation of the crop was before it was changed. we don't have
						// a orientation variable for this because we only set the change once
						if (crop.getCropType() == 1) {
							crop.setCropRect(CropMask.computeLandscapeBounds(imageMonitor, size.getAspectRatio(), image.getRotatedSize()));
							orientation = crop.getCropType();
						}else if (crop.getCropType() == 2) {
							crop.setCropRect(CropMask.computePortraitBounds(imageMonitor, size.getAspectRatio(), image.getRotatedSize()));
							orientation = crop.getCropType();
						}else if (crop.getCropType() == 3) {
							// if the lab allowed 180 degree orientation and it's not
							// squared set the matching orieantion
							if (size.getAspectRatio() != 1 && orientation != 3) {
								if (orientation == 1) {
									crop.setCropRect(CropMask.computeLandscapeBounds(imageMonitor, size.getAspectRatio(), image.getRotatedSize()));
									crop.setCropType(orientation);
								}else{
									crop.setCropRect(CropMask.computePortraitBounds(imageMonitor, size.getAspectRatio(), image.getRotatedSize()));
									crop.setCropType(orientation);
								}
							}else{
								crop.setCropRect(CropMask.computeLandscapeBounds(imageMonitor, size.getAspectRatio(), image.getRotatedSize()));
							}
						}else{
							crop.setCropRect(CropMask.computeLandscapeBounds(imageMonitor, size.getAspectRatio(), image.getRotatedSize()));
						}
						
						// now have we set an orientation that was different from the current? check the fix to no crop thing
						boolean orChange = false;
						// Flags a crop whose orientation disagrees with the image shape: 1 on an
						// image with aspect ratio below 1, or 2 on one above 1. An aspect ratio of
						// exactly 1 is never flagged.
						if ((crop.getCropType() == 1) && (image.getAspectRatio() < 1)) {
							orChange = true;
						}else if ((crop.getCropType() == 2) && (image.getAspectRatio() > 1)) {
							orChange = true;
						}
						
						// if the crop does not have the orientation set yet make sure it matches the image
						if (crop.isOrientationUnset() || !(orChange) || ((orChange) && (zoom > 0.99))) {
							CropMask.fitToView(crop.getBoundsFor(image.getRotatedSize()), zoom, mainWindow.getEditPanel().getDisplayPane().getViewSize(), crop, false);
						}
						
						// now reset any croppers that are on this crop
						CropEditor cropEditor = mainWindow.getEditPanel().getCropEditor();
						if (cropEditor != null) {
							cropEditor.setContext(crop);
						}
					}else{
						crop.setCropRect(new Rectangle(1,1));
					}
					
					// fix all the stuff now
					mainWindow.getEditPanel().refresh();
					mainWindow.getEditPanel().refreshOrder();
					mainWindow.getEditPanel().refreshThumbs();
				}
			}catch(IOException io) {
				releaseImage(memoryImage);
				parentComponent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				System.err.println("Could not read file"+io);
				String security =
					"<html>There was a problem updating the low resolution images <p>"+ImageMain.productName+". Please press the Edit Image button <p>"+
					"again, and then the OK button, to attempt to update this <p>"+
					"image again. If all else fails, add this image to the <p>"+
					"project again, and replace any orders for the old image <p>"+
					"with the new image. Also refer to the following error <p><p>"+io;
				DialogUtils.showMessage(parentComponent, security,"Error Updating Images", JOptionPane.ERROR_MESSAGE);
			}

			// now repaint as needed
			releaseImage(memoryImage);
			mainWindow.getEditPanel().repaint();
			mainWindow.getEditPanel().showImage(image);
			mainWindow.getEditPanel().getDisplayPane().refresh();
			mainWindow.getEditPanel().invalidate();
			mainWindow.getEditPanel().validate();
			mainWindow.getEditPanel().repaint();
			mainWindow.setCursor(Cursor.DEFAULT_CURSOR);
		}
		// Always false, even after Continue, so applyEditedImage does not update the image a
		// second time. The refresh above has already applied the new file.
		return false;
	}

	//======================================================================================================
	// 		Checks if the image is ReadOnly and the drive it's on (CD) is also not writable (CD)
	//======================================================================================================
	private boolean copyReadOnlyImage()
	{

		if (!image.getOriginalFile().exists()) {
			return false;
		}
		
		// A writable file is edited in place, with no copy.
		if (image.getOriginalFile().canWrite()) {
			return true;
		}
		
		final String MESSAGE =
			"<html>This high-resolution image is either marked as Read Only, or is located on <p>"+
			"a drive (CD, etc.) that we cannot save to after it has been edited. If <p>"+
			"the image is Read Only, please make it writeable. If the image is on a <p>"+
			"a drive that is not writeable, or you wish to make a copy of your Read <p>"+
			"Only image, press the Copy Image To... button to copy the high-resolution <p>"+
			"to a writeable location. NOTE: The location you copy the image to will <p>"+
			"now be the location the program will try to locate it from, if any orders <p>"+
			"are place for this image. If you wish to cancel this operation, press the <p>"+
			"Cancel button.";
		String[] options = { "Cancel", "Copy Image To..." };
		int chosenOption = JOptionPane.showOptionDialog(parentComponent, MESSAGE,"Cannot save to location", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
		
		File destination = null;
		
		// if they pressed cancel, quit
		if (chosenOption == 0) {
			return false;
		}
		
		// Let them choose a location to copy the high-res image too
		while (chosenOption == 1) {
			JFileChooser copyTo = new JFileChooser();
			copyTo.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			copyTo.setDialogTitle("Choose Folder to copy image to");
			
			int chosen = copyTo.showDialog(parentComponent, "Select");
			if (chosen != JFileChooser.APPROVE_OPTION) {
				return false;
			}
			
			File copyToLoc = copyTo.getSelectedFile();
			// Picking a file means copying into that file's folder.
			if (!copyToLoc.isDirectory()) copyToLoc = copyToLoc.getParentFile();
			// The copy keeps the original file name.
			destination = new File(copyToLoc, image.getFileName());
			
			// An existing file at the destination is refused rather than overwritten. The chooser
			// reopens until the target is new and its folder writable, or the chooser is
			// cancelled.
			if (!destination.exists() && destination.getParentFile().canWrite()) {
				break;
			}
			
			JOptionPane.showMessageDialog(parentComponent, "<html>The location you specifed could not be written to. <p>Please try again.", "Could not locate", JOptionPane.WARNING_MESSAGE);
		}
		
		// copy the actual image now
		parentComponent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try{
			FileUtils.copyFile(image.getOriginalFile(), destination);
		}catch(IOException io) {
			System.err.println(" THERE WAS AN ERROR COPYING THE IMAGE OFF A CD "+io);
			String security =
				"<html>There was an error copying the image to its <p>"+
				"new location. Please make sure you have enough room on your <p>"+
				"computers hard drive, and the image has not been moved or <p>"+
				"or modified. If this problem persists, please report the <p>"+
				"following error to Picturo: <p>"+io;					
			DialogUtils.showMessage(parentComponent, security,"ERROR COPYING IMAGE", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		parentComponent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	
		// set the new location of the image
		image.setOriginalFile(destination);
		image.saveChanges();		// update project saver to point to the right location
		mainWindow.getCurrentProject().saveProjectAsync();
		return true;
	}
	
	//======================================================================================================
	// 		When we are working on a remote image, get it from the remote host and cache
	//	it into the remote image cache folder.
	//======================================================================================================
	private boolean fetchRemoteImage()
	{
		// The cache copy goes in the "Remote Images" folder under the app directory, named by the
		// item's cache name.
		File cacheFile = new File(AppSettings.getDataDir()+File.separator+"Remote Images",image.getFileName());
		if (!ConnectionManager.copyRemoteFile(image.getOriginalFile(), cacheFile)) {
			String error =
				"<html>An error occurred while reading the image from the remote <p>"+
				"host. Please make sure a Picturo server is running on the <p>"+
				"remote host and try again. <p>";
			// If tryShowMessage returns false, the plain message dialog is shown instead.
			if (!DialogUtils.showMessageAndWait(parentComponent,error, "Unable to Read File", JOptionPane.WARNING_MESSAGE, true)) {
				DialogUtils.showMessage(parentComponent, error, "Unable to Read File", JOptionPane.WARNING_MESSAGE);
			}
			return false;
		}
		
		// fetch the image and set the new temp the image
		remoteTempFile = image.getOriginalFile();
		image.setOriginalFile(cacheFile);
		return true;
	}
	
	//======================================================================================================
	// 		When we are working on a remote image, send it back up to the remote host
	//======================================================================================================
	private boolean pushRemoteImage()
	{
		if (remoteTempFile != null) {
			// If the upload fails, the item stays on the cache copy, which the message names as
			// holding the changes.
			if (!ConnectionManager.copyRemoteFile(image.getOriginalFile(), remoteTempFile)) {
				String error =
					"<html>An error occurred while writing the image back to the remote <p>"+
					"host. Please make sure a Picturo server is running on the <p>"+
					"remote host and try again. <p><p>Your changes have been saved to: <p>"+
					image.getOriginalFile()+" <p><p>";
				if (!DialogUtils.showMessageAndWait(parentComponent,error, "Unable to Write File", JOptionPane.WARNING_MESSAGE, true)) {
					DialogUtils.showMessage(parentComponent, error, "Unable to Write File", JOptionPane.WARNING_MESSAGE);
				}
				return false;
			}else{
				// The cache copy is deleted only after a successful upload.
				image.getOriginalFile().delete();
			}
			image.setOriginalFile(remoteTempFile);
			remoteTempFile = null;
			return true;			
		}
		// Without a fetched remote image there is nothing to push. applyEditedImage calls this
		// only when remoteTempFile is set.
		return false;
	}

	//======================================================================================================
	// 		The image has to exist on disk because more then one application is going to work with it
	//======================================================================================================
	private boolean ensureImageLocated()
	{
		boolean remote = AppSettings.isRemote();
		
		// make sure the image has been located
		if (!image.isLocated()) {
			if (!remote || !fetchRemoteImage()) {
				try {
					// invokeAndWait runs the import dialog on the event thread and blocks this
					// worker until it returns. It must only be reached from the worker thread
					// started in testOpenImage, because calling it from the event thread throws an
					// Error.
					SwingUtilities.invokeAndWait(new ImportDialog(mainWindow, image.getOriginalFile(), image, true));
				}catch(InterruptedException ie) {
					System.err.println(" COULD NOT WAIT TO SHOW THE LOCATE IMAGE MESSAGE "+ie);
				}catch(InvocationTargetException ite) {
					System.err.println(" COULD NOT WAIT TO InvocationTargetException "+ite);
				}
				if (!image.getOriginalFile().exists()) {
					return false;
				}
			}
		}	
		return true;
	}
	
	//======================================================================================================
	// 		Called when the user presses a button
	//======================================================================================================
	public void actionPerformed(ActionEvent e)
	{
		// Buttons are told apart by the component names set in showSetup. Sources without a name
		// are ignored.
		String actionTag = ((Component)e.getSource()).getName();
		if (actionTag == null) {
			return;
		}
		
		// User pressed the Locate Program button
		if (actionTag.equals("locateprogram"))
		{
			locateProgram();
		// User pressed the Test Open Image button
		}else if (actionTag.equals("testopeningimages")) {
			// A test launch requires a chosen program. The warning is parented to the setup
			// dialog.
			if ("".equals(AppSettings.getEditorPath())) {
				DialogUtils.showMessage((Component)setupDialog, "<html>Please select a program first by pressing <p>the Locate Program button.", "Locate Program First", JOptionPane.WARNING_MESSAGE);
				return;
			}
			testOpenImage(true);
		// User pressed the close button
		}else if (actionTag.equals("close")) {
			closeSetup();
		}
	}
}
//======================================================================================================

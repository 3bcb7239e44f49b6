/*
 * Shows a modal dialog for choosing an image group and export options, then writes that group's
 * images into a folder the user picks. The Export To button leads to exportImages, which collects
 * the selected group's image names and runs the copy loop on a background thread while a progress
 * dialog tracks it. Each image is either copied byte for byte from its low- or high-res file or,
 * with cropping on, rendered through writeImage and saved as a JPEG. Closing the window clears a
 * shared flag that stops the loop before its next image. A missing high-res file may first be
 * fetched from a remote host, and its original path is restored afterwards.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.client.network.ConnectionManager;
import com.torberel.ui.FileChooser;
import com.torberel.ui.GroupComboBox;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.ProgressDialog2;

import layout.TableLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class ExportDialog implements ActionListener, WindowListener {
    
    /**
     * Parent for child dialogs and for centering; buildDialog requires it to be a Dialog or a
     * Frame, since any other Window fails the Frame cast.
     */
    protected Component owner = null;
    /**
     * Only the combo box's initial selection; the export uses whatever group is selected when
     * Export To is pressed.
     */
    protected ImageGroup selectedGroup = null;
    protected ImageProject client = null;
    protected JDialog dialog = null;
    protected JCheckBox renameCheckBox = null,
    cropCheckBox = null,
    	highResCheckBox = null;
    protected GroupComboBox groupCombo = null;
    /**
     * Read by the export thread before each image; windowClosing sets it false so a running export
     * stops at the next image boundary.
     */
    private boolean open = true;
    
    /**
     * Builds and shows the dialog, so this returns only once the modal dialog has been hidden.
     */
    public ExportDialog(Window owner, ImageGroup selectedGroup, ImageProject client) {
        super();
        
        this.owner = owner;
        this.selectedGroup = selectedGroup;
        this.client = client;
        
        buildDialog();
    }

    
    /**
     * Copies the item's original file from the remote host into a Remote Images folder under the
     * data directory, keeping the file name, and on success points the item's original file at
     * that local copy. On failure it warns the user, first with a blocking message and with a
     * plain one if that call returns false, and leaves the item unchanged.
     */
    private boolean downloadRemoteImage(ImageItem item) {
        File localFile = new File(
            AppSettings.getDataDir() + File.separator +
                "Remote Images", item.getFileName());
        
        if(!ConnectionManager.copyRemoteFile(item.getOriginalFile(), localFile)) {
            String msg = "<html>An error occurred while reading the image from the remote " +
                "<p>host. Please make sure a Nimbus Photo server is running on the " +
                "<p>remote host and try again.";
            if(!DialogUtils.showMessageAndWait(owner, msg, "Unable to Read File", 
                JOptionPane.WARNING_MESSAGE, true))
                DialogUtils.showMessage(owner, (Object) msg, "Unable to Read File", JOptionPane.WARNING_MESSAGE);
            return false;
        
        } else {
            item.setOriginalFile(localFile);
            return true;
        }
    }
    
    /**
     * Deletes the item's current original file and points the item back at replacement; after a
     * remote download this discards the local copy and restores the earlier path. A null
     * replacement does nothing and returns false.
     */
    private boolean replaceImageFile(ImageItem item, File replacement) {
        if(replacement != null) {
            // delete the old main file
            item.getOriginalFile().delete();
            
            item.setOriginalFile(replacement);
            
            replacement = null;
            
            return true;
        
        } else
            return false;
    }
    
	/**
	 * Asks for a destination folder, then exports on a new thread so the modal dialog keeps
	 * handling events such as the window being closed.
	 */
	private void exportImages() {
	    ArrayList imageNames;        
	    FileChooser c = new FileChooser( FileUtils.getDefaultDirectory());
	    c.setDialogTitle( "Select Folder");
	    c.setFilesSelectable( false);
	    c.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY);

	    if( c.showOpenDialog( owner) != JFileChooser.APPROVE_OPTION)
	    	return;

		File destFile = c.getSelectedFile();
		
		// A chosen folder that does not exist is passed once to FileUtils.resolveDirectory; if the
		// result still does not exist the export is abandoned.
		if( !destFile.exists())
		    destFile = FileUtils.resolveDirectory(destFile);
		
		if( !destFile.exists()) {
			DialogUtils.showMessage( owner, (Object) ("<html>The folder you specifed does not exist. "
			    + "<p>Please select a different folder."), "Folder Doesn't Exist", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		final File targetFolder = destFile;
		
		// Names come from the combo's current selection, not selectedGroup, so changing the combo
		// before pressing Export To changes what is exported.
		imageNames = ((ImageGroup)groupCombo.getSelectedItem()).getImageNames();
		
		// Progress runs from zero to the image count; the worker sets it to each image number
		// after that image is written.
		final ProgressDialog2 progressDialog = 
		        new ProgressDialog2( dialog, imageNames.size(), dialog.getBounds());
		
		progressDialog.setVisible( true);
		progressDialog.setCancelListener( this);
		progressDialog.setStringPainted( true);
		progressDialog.setMessage( "Exporting " + imageNames.size() + " images...");
		
		// Final copy so the anonymous Runnable can read the list.
		final ArrayList names = imageNames;
		
		(new Thread( new Runnable() {
		    public void run() {
		    	boolean renameImages = renameCheckBox.isSelected();
		    	ImageItem imageToExport = null;
		    	String extension = null,
		    		destName = null;
		    	// imageNumber starts at 1 and serves as the sequence prefix, the progress value
		    	// and the basis of the cancel count; lists of 1000 or more images get four-digit
		    	// prefixes instead of three.
		    	int imageNumber = 1,
					leadingZeros = names.size() >= 1000 ? 4 : 3;
		    	boolean overwriteFiles = false,
		    		canceled = false;
		    	File imageFile;
		    	
		    	// Ends when the names run out, the window is closed or the overwrite prompt is
		    	// canceled; imageNumber still grows on the canceling pass.
		    	for(Iterator itr = names.iterator();
		    		itr.hasNext() && open && !canceled; imageNumber++) {
		    		imageToExport = client.getImageByKey(
						    		(String)itr.next());
					extension = "";
					
					// determine the file's name
					if(!renameImages)
					    destName = imageToExport.getName();
					else {
					    // Pads the sequence number to leadingZeros digits: with three, image 7
					    // becomes 007_name and image 42 becomes 042_name; with four, 7 becomes
					    // 0007_name and 1234 stays 1234_name.
					    if(imageNumber < 10)
					        if(leadingZeros == 3)
					            destName = "00" + imageNumber + "_" +
									imageToExport.getName();
					        else
					            destName = "000" + imageNumber + "_" +
							            imageToExport.getName();
				        else if(imageNumber < 100)
				            if(leadingZeros == 3)
				                destName = "0" + imageNumber + "_" +
						            imageToExport.getName();
				            else
				                destName = "00" + imageNumber + "_" +
						                imageToExport.getName();
			            else if(imageNumber < 1000)
			                if(leadingZeros == 3)
			                    destName = "" + imageNumber + "_" +
							            imageToExport.getName();
			                else
			                    destName = "0" + imageNumber + "_" +
						                    imageToExport.getName();
			            else
			                destName = "" + imageNumber + "_" + imageToExport.getName();
					}
					
					// If the destName has an extension ".comp", take it off.
				    if(destName.endsWith(".comp")) {
				        // Example: 005_sunset.comp becomes 005_sunset.jpg.
				        destName = destName.substring(0, 
				                destName.lastIndexOf(".comp"));
				        extension = ".jpg";
				    } else
				        extension = "";
				    
				    // composite images are never exported in high-res
				    boolean exportHighRes = highResCheckBox.isSelected() &&
				            !imageToExport.isComposite();
				    // Whether a missing high-res source may be downloaded; read again for every
				    // image.
				    boolean remoteImage = 
						AppSettings.isRemoteImportEnabled();
				    File originalFile = null;
				    				    
					imageFile = new File(targetFolder, destName + extension);
					// Plain copies come from the original file for high-res and from the local
					// file otherwise; with cropping on, this file is only checked for existence.
					File srcFile = exportHighRes
							? imageToExport.getOriginalFile()
							: imageToExport.getLocalFile();
							
					// The user is asked only at the first name clash; choosing overwrite sets
					// overwriteFiles so later clashes overwrite silently.
					if(imageFile.exists() && !overwriteFiles) {
					    String desc = 
							"<html>This directory contains one or more files with the" +
							"<p>same name(s) as the file(s) you're attempting to" +
							"<p>export." +
							"<p>Would you like to continue with the export and" +
							"<p>overwrite all preexisting files with identical names?" +
							"<p><p><b><font color=\"red\" size=\"3\">Warning</font></b>: " + 
							"<i>Any files overwritten will not be</i>" +
							"<p><i>retrievable. If you wish to retain any of these</i>" +
							"<p><i>files, it is strongly suggested that you press cancel</i>" + 
							"<p><i>now, and back up all desired files.</i>"; 
				        
						String[] options = { "Overwrite Existing Files", "Cancel Export" },
							winOptions = options;		
										
						// Cancel Export is the default button.
						int optionSelected = JOptionPane.showOptionDialog(owner, desc, "Overwrite existing files?",
								JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, 
								winOptions[ 1]);
									
						// Closing the option dialog returns -1, which counts as cancel.
						if( optionSelected != 0) {
						    // Setting canceled and continuing ends the loop after imageNumber is
						    // incremented, which the final count relies on.
						    canceled = true;
						    continue;
						}
						else
						    overwriteFiles = true;
					}
				    
					// A missing source is fetched only for high-res exports with remote download
					// enabled. Otherwise the export stops here and hides the progress dialog.
					if(srcFile != null && !srcFile.exists()) {
						if(exportHighRes && remoteImage) {
						    // keep the original main file so it can be restored after the export
						    originalFile = imageToExport.getOriginalFile();
						    
	                        // A failed download clears originalFile, which sends this image to the
	                        // not-found message below.
	                        if(!downloadRemoteImage(imageToExport))
	                            originalFile = null;
	                            
	                        srcFile = imageToExport.getOriginalFile();
						}
						
						// originalFile is non-null only after a successful download, so any other
						// missing source ends the whole export here without the summary message.
						if(originalFile == null) {
						    String msg = 
								"<html>Could not file image file:" +
								"<p><p>" + srcFile.getAbsolutePath() +
								"<p><p>" +
								"Please make sure this file exists. If you feel that you " +
								"<p>have received this message in error, please notify Nimbus Photo.";
						    progressDialog.setVisible(false);
						    DialogUtils.showMessage(owner, (Object) msg, "Could not find image",
						            JOptionPane.WARNING_MESSAGE);
						    
						    return;
						}
					}
					    
					try {
					    // Cropping renders through writeImage with the current order's crop mask
					    // and writes JPEG data; otherwise the source bytes are copied unchanged.
					    if(cropCheckBox.isSelected()) {
					        writeImage(imageToExport, imageFile);
					    } else 
						    FileUtils.copyFile( srcFile, imageFile);
						progressDialog.setValue( imageNumber);
						progressDialog.setString("Image " + imageNumber + " - " + 
							    imageToExport.getName());
						
					} catch( Exception e) { 
						// Any write failure hides the progress dialog, reports the exception and
						// ends the export; the finally block still restores a downloaded image's
						// original file.
						progressDialog.setVisible(false);
					    String desc = 
							"<html>There was a problem copying the low-resolution images. " +
							"<p>Please make sure the location you are trying to copy " +
							"<p>the images to is not read only (e.g. a CD). If this " +
							"<p>problem persists, please notify Nimbus Photo of the following " +
							"<p>problem: <p><p>" + e.toString();
					    DialogUtils.showMessage(owner, (Object) desc, "Could Not Copy Images",
					            JOptionPane.ERROR_MESSAGE); 
					    e.printStackTrace();
					    
						dialog.setCursor( new Cursor( Cursor.DEFAULT_CURSOR));
						return;
					    					
					} finally {
					    // Runs on success, failure and return alike, so a downloaded copy is
					    // deleted and the earlier path restored before the next image.
					    if(originalFile != null) {
					        replaceImageFile(imageToExport, originalFile);
					    }
					}
		    	}
			    
		    	progressDialog.setVisible( false);
		    	
		    	// Canceling at image n leaves imageNumber at n+1, so subtracting 2 reports the n-1
		    	// images already written; canceling at image 4 reports 3. A loop ended by closing
		    	// the window leaves canceled false and shows the completion message.
		    	if(!canceled)
				    DialogUtils.showMessage((Component) ExportDialog.this.dialog,
				            (Object) "Export Completed Successfully!",
				            "Export Complete", JOptionPane.INFORMATION_MESSAGE);
				else 
				    DialogUtils.showMessage((Component) ExportDialog.this.dialog,
				            (Object) ("" + (imageNumber - 2) + " files exported."),
				            "Export Canceled", JOptionPane.INFORMATION_MESSAGE);			
		    }
		} )).start();
	}
	
	/**
	 * Renders with the crop mask of the client's current order and saves a JPEG at quality 0.95;
	 * high-res is chosen under the same rule as plain copies, checkbox on and not composite.
	 */
	private void writeImage(ImageItem imageToExport, File imageFile) throws Exception {
	    BufferedImage croppedImage = null;
		CropMask cropMask = imageToExport.getCropMaskFor(client.getCurrentOrder());
		Object selectedRect = null;
	    
	    if(highResCheckBox.isSelected() && !imageToExport.isComposite()) {
	       croppedImage = imageToExport.renderHighRes(cropMask);
	    } else {
	        croppedImage = imageToExport.renderLowRes(cropMask);

			// Scale the image to be small
			double max = Math.max( croppedImage.getWidth(), croppedImage.getHeight());

			// Scales so the longer side matches the proxy size: a 2000 by 1500 render with proxy
			// size 800 scales by 0.4 to 800 by 600.
			croppedImage = ImageScaler.scale(croppedImage, AppSettings.getProxySize() / max);
	    }
		
	    ImageScaler.writeJpeg(croppedImage, imageFile, 0.95f);
	}
	
	/**
	 * Lays the dialog out on a TableLayout grid where the outer columns and even rows are spacers,
	 * and the intro label, combo, three checkboxes and buttons sit on rows 1, 3, 5, 7, 9 and 11.
	 */
	protected void buildDialog() {
		double[][] layoutSizes = {{ 10.0, 140.0, TableLayout.FILL, 140.0, 10.0 },
    		{ 10.0, 60.0, 10.0, 28.0, 15.0, 20.0, 15.0, 20.0, 15.0,
				20.0, TableLayout.FILL, 28.0, 10.0 }};
					    	
		// The dialog is modal and needs a Dialog or Frame parent.
		if(owner instanceof Dialog)
		    dialog = new JDialog((Dialog)owner, "Export Image Group", true);
		else
		    dialog = new JDialog((Frame)owner, "Export Image Group", true);
		// Registered so windowClosing can stop a running export.
		dialog.addWindowListener(this);
		Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new TableLayout(layoutSizes));
        
        contentPane.add(new JLabel("<html>Please select an Image Group below to export. Press the " +
                "Export To... button to locate the folder you wish to export images into."), "1,1,3,1");
        
        // Constraint order is column, row, horizontal and vertical alignment: right-aligned in
        // column 1 and filling the row height.
        contentPane.add(new JLabel("Image Group:"), "1,3,r,f");
        groupCombo = new GroupComboBox();
        client.populateGroupComboBox(groupCombo, true, false);
        groupCombo.setSelectedItem(selectedGroup);
        contentPane.add(groupCombo, "2,3,3,3");      
        
        renameCheckBox = new JCheckBox("Rename images to retain sequence.");
        renameCheckBox.setSelected(true);
        contentPane.add(renameCheckBox, "1,5,3,5");
        
        cropCheckBox = new JCheckBox("Crop images using 1st Crop Mask in list.");
        cropCheckBox.setSelected(false);
        contentPane.add(cropCheckBox, "1,7,3,7");
        
        highResCheckBox = new JCheckBox("Export high-res (excludes composite images).");
        highResCheckBox.setSelected(false);
        contentPane.add(highResCheckBox, "1,9,3,9");
        
        // Export Button
        JButton button = new JButton("Export To...");
        button.addActionListener(this);
        button.setActionCommand("exportto");
        contentPane.add(button, "1,11");
        
        // Close Button
        button = new JButton("Close");
        button.addActionListener(this);
        button.setActionCommand("close");
        contentPane.add(button, "3,11");
        
        dialog.setSize(355, 305);
        dialog.setLocation(DialogUtils.getCenteredLocation(dialog, owner));
        // Blocks here until the dialog is hidden, because the dialog is modal.
        dialog.setVisible(true);
	}
	
	/**
	 * Routes the two buttons by action command; events without a command are ignored and unknown
	 * commands do nothing.
	 */
	public void actionPerformed(ActionEvent e) {
	    String cmd = e.getActionCommand();
	    
	    if(cmd == null)
	        return;
	        
	    if(cmd.equals("exportto"))
	        exportImages();
	    else if(cmd.equals("close"))
	        closeDialog();
	}
	
	private void closeDialog() {
	    // Only hides the dialog and does not fire windowClosing, so an export already running
	    // keeps going.
	    dialog.setVisible(false);
	}

    /**
     * Fired when the user closes the window; clearing open makes the export loop exit before its
     * next image.
     */
    public void windowClosing(WindowEvent e) {
        open = false;
    }

    public void windowIconified(WindowEvent e) {
    }
    public void windowDeiconified(WindowEvent e) {
    }
    public void windowOpened(WindowEvent e) {
    }
    public void windowDeactivated(WindowEvent e) {
    }
    public void windowActivated(WindowEvent e) {
    }
    public void windowClosed(WindowEvent e) {
    }
}

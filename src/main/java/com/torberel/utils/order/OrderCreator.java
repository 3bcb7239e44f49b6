/*
 * Builds a lab order from the current project on a background thread: ordered images are grouped
 * by the import they came from, the user is logged into the lab when an upload needs it, and each
 * high-res image or template file is written into one or more zip part files in an output folder.
 * After copying, order.xml, the zipped additional details and, when a card number is present, the
 * encrypted billing file are added to every part. Each new part's streams are appended to
 * zipStreams and fileStreams, and the part in use is found at position orderState.getGroupCount(),
 * because addGroup is called only when a part is closed. Listeners get the part file or a status
 * code; burning ends with a dialog that can move the folder.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ImageSizeDialog;
import com.torberel.client.ImportDialog;
import com.torberel.client.ImportInstance;
import com.torberel.client.LabOrder;
import com.torberel.client.SwingCompat;
import com.torberel.client.album.AlbumPanel2;
import com.torberel.client.album.AlbumStorage;
import com.torberel.client.album.MatThumbnail;
import com.torberel.client.album.flush.TemplateFiles;
import com.torberel.client.network.ConnectionManager;
import com.torberel.ui.LoginDialog;
import com.torberel.utils.AddressLookup;
import com.torberel.utils.AppSettings;
import com.torberel.utils.CardEncryptor;
import com.torberel.utils.ConnectionChecker;
import com.torberel.utils.CropMask;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.Lab;
import com.torberel.utils.LoginService;
import com.torberel.utils.ProgressDialog2;
import com.torberel.utils.XmlUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance creates one order: run() only calls createOrder(), and every stream, part list and
 * flag below belongs to that single run, so starting the same instance twice would append to
 * streams that are already closed.
 */
public class OrderCreator extends Thread {
        
    //public key and billing info files
    private static final File publicKeyFile = new File("pkey");
    /**
     * The lab's public key is downloaded into this file first and renamed over publicKeyFile only
     * after the whole key was written; both paths are relative, so they resolve against the
     * working directory.
     */
    private static final File publicKeyTempFile = new File("pkey_temp");
    /**
     * The encrypted billing data is written to this relative path in the working directory, copied
     * into every part and then deleted.
     */
    private static final String billingInfoFileName = "billingInfo";
    
    //part creation notification
    private ArrayList listeners = new ArrayList();
    
    //album version written to the order
    public static final double albumVersion = 1.0;
    /**
     * Names of the elements added by addAlbumsInfo: the albums element holds the album version
     * element first and then one element per album of this order.
     */
    private static final String albumVersionElementName = "album-version";
    /**
     * addAlbumsInfo takes the first element with this tag in the submission document as the parent
     * of the albums element.
     */
    public static final String rootElementName = "lab-prints-order";
    /**
     * Tag of the container element that addAlbumsInfo appends under the root element.
     */
    private static final String albumsInfoElementName = "albums-info";
    
    //variables to retrieve and perform actions on image and project data
    protected ImageProject order = null;
    /**
     * Set once by the constructor through createOutputDir: the upload folder when uploading,
     * otherwise a new numbered folder; cancelOrder deletes it recursively in burn mode.
     */
    protected File outputDir = null;
    /**
     * Supplies the ordered images, crops and order number and builds the submission document;
     * distinct from the field order, which is the project.
     */
    protected LabOrder orderContents = null;
    
    //maximum size of an order part
    protected long maxPartSize = -1;
    
    //naming boolean
    protected boolean uploadMode = false;

    //current file and part info
    protected long currentPartSize = 0;
    /**
     * Null means no part is open; addImage and addFile then open a new part, and
     * notifyOrderCreated reports whichever part was opened last.
     */
    protected File currentPartFile = null;
    /**
     * One ZipOutputStream per part, in the order the parts were opened, so the position of a
     * stream equals the group count at the time its part was opened; writeFileToAllParts walks the
     * whole list.
     */
    protected ArrayList zipStreams = new ArrayList();
    /**
     * The FileOutputStreams under the zip streams, kept in the same order; closeStreams closes
     * them after the zip streams.
     */
    protected ArrayList fileStreams = new ArrayList();
    
    //order process flags
    protected boolean sizeLimitExceeded = false;
    /**
     * Volatile because the Swing event thread sets it from the progress dialog's close handler
     * while the copy loops on this thread test it after each image.
     */
    protected volatile boolean cancelled = false;
    
    //names and parts counts for saving to order settings
    protected ArrayList partNames = new ArrayList();
    /**
     * Used when the order settings have no Order ID, giving part names such as
     * OrderFile_Part1.zip, OrderFile_Part2.zip.
     */
    public static final String orderFilePartPrefix = "OrderFile_Part";
    
    //progress dialog var
    protected ProgressDialog2.ThreadDialog progressDialog = null;
    /**
     * False makes the run silent: every check that would ask the user (missing image, changed
     * dimensions, album errors, login retries) fails or cancels instead.
     */
    private boolean showDialogs = true;
    
    //folder where missing images were last found
    private File searchDirectory = null;
    /**
     * A field rather than a local, so the Runnable passed to invokeAndWait can store the chooser
     * result for this thread to read afterwards.
     */
    private int chooserResult = -1;
    
    //link to main window
    protected ImageMain mainApp = null;
    
    //order settings to write file
    protected OrderSettings orderState = null;
    
    //owner of the popups
    protected Window owner = null;
    
    //replacement file chosen when the image dimensions were swapped
    private File croppedFile = null;
    
    /**
     *  Method to let caller wait for an order part to be created.
     **/
    public void addOrderFileListener(OrderFileListener l) {
        listeners.add(l);
    }
    
    /**
     *  Method to let caller remove themselves from listening for parts if they no
     *  longer need to know about them (upon completion).
     **/
    public void removeOrderFileListener(Object o) {
        // Takes any Object; ArrayList.remove(Object) removes the first listener equal to it and
        // does nothing if none matches.
        listeners.remove(o);
    }
    
    /**
     *  The method that notifies all listeners that an order file has been created.
     **/
    private void notifyOrderCreated() {
        // Every listener receives the part file opened last together with the order settings whose
        // groups hold the file names of each part.
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((OrderFileListener) it.next()).orderFileCreated(currentPartFile, orderState);
        }
    }
    
    /**
     *  The method that notifies all listeners that an error has occurred and also what
     *  the error was or why the order creation didn't complete
     **/
    private void notifyStatus(int status) {
        // Called once on each failure path of createOrder with one of the OrderFileListener status
        // codes.
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            ((OrderFileListener) it.next()).orderStatusChanged(status, orderState);
        }
    }
    
    /**
     * The parameter order is the LabOrder, while this.order is the project p; the steps keep their
     * order because createOutputDir reads the project name and uploadMode, and initMaxPartSize
     * reads uploadMode, orderState and the current lab.
     */
    public OrderCreator(ImageMain mainWindow, ImageProject p, boolean uploading, 
            OrderSettings orderSettings, Window windowOwner, LabOrder order, 
            boolean showWindows) {
        
        this.order = p;
        this.mainApp = mainWindow;
        owner = windowOwner;
        orderState = orderSettings;
        uploadMode = uploading;
        showDialogs  = showWindows;
        outputDir = createOutputDir();
        orderContents = order;
        initMaxPartSize();
    }
    
    /**
     * Uses the current project of the main window and always shows dialogs
     */
    public OrderCreator(ImageMain mainWindow, boolean uploading, OrderSettings orderSettings, 
            Window windowOwner, LabOrder order) {
        
        // Same set-up as the other constructor, with the project taken from the main window, which
        // must therefore already have a current project.
        this.order = mainWindow.getCurrentProject();
        this.mainApp = mainWindow;
        owner = windowOwner;
        orderState = orderSettings;
        uploadMode = uploading;
        showDialogs  = true;
        outputDir = createOutputDir();
        orderContents = order;
        initMaxPartSize();
    }
    
    /**
     * Creates the order
     */
    public void run() {
        // Runs the whole order on this thread; dialogs are handed to the Swing event thread with
        // invokeLater or invokeAndWait from inside createOrder.
        createOrder();
    }
    
    /**
     * Creates the order: groups the ordered images by import, logs into the lab
     * if needed, copies the images into the order zip files, writes order.xml and
     * the encrypted billing info, closes the streams and then notifies the
     * listeners (upload) or shows the completion dialog (burn).
     */
    public Object createOrder() {
        
        // Every failure path cancels the order (closing streams and deleting output) before it
        // returns, and exceptions are sorted by type so the user sees a message that matches the
        // cause.
        try {
            // Element 0 maps each ImportInstance to its ordered images; element 1 lists images
            // whose file path was already seen, passed on to copyImages.
            Object orderResult[] = groupImagesByOrder();            
                        
            // A null result is reported as a data error and ends the order before any file is
            // written.
            if (orderResult == null) {
                notifyStatus(OrderFileListener.STATUS_DATA_ERROR);
                if (orderResult == null) {
                    return null;
                }
            }
            
            doNothing();
            
            // The flag is checked before login so that a cancel raised while grouping stops the
            // order without contacting the lab.
            if (cancelled) {
                notifyStatus(OrderFileListener.STATUS_CANCELLED);
                cancelOrder();
                return null;
            }            
            
            // A failed or refused login deletes what was prepared; the termination message is
            // shown only for uploads and not on Mac.
            if (!loginIfRequired()) {
                cancelled = true; //just to make sure
                cancelOrder();
                if (uploadMode && !AppSettings.isMac) showUploadTerminated();
                notifyStatus(OrderFileListener.STATUS_LOGIN_FAILED);
                return null;
            }
            
            // The total counts only directly ordered images; images pulled in by templates in
            // addCompositeItems do not advance the bar.
            int total = countImages((Map) orderResult[0]);
            showProgressDialog(total);
            // ThreadDialog is a Runnable that shows itself, so it is queued on the event thread
            // rather than shown from this worker thread.
            if (showDialogs) SwingUtilities.invokeLater(progressDialog);
            
            // Waits one second before copying; an interrupt just ends the wait early.
            try { Thread.sleep(1000); } catch(InterruptedException ie) { }
            
            // Copying opens the part files and their streams, which every later step writes into,
            // so it has to come before the XML and billing steps.
            if (!copyImages((HashMap) orderResult[0], (ArrayList) orderResult[1])) {
                cancelled = true; //just to make sure
                cancelOrder();
                if (uploadMode && !AppSettings.isMac) showUploadTerminated();
                notifyStatus(OrderFileListener.STATUS_COPY_FAILED);
                return null;
            }
            
            // order.xml is written only after all images are copied, because writeFileToAllParts
            // adds it to each part that exists at that moment.
            if (!writeOrderXml()) {
                cancelled = true; //just to make sure
                cancelOrder();
                if (uploadMode && !AppSettings.isMac) showUploadTerminated();
                notifyStatus(OrderFileListener.STATUS_DATA_ERROR);
                return null;
            }
            
            //encrypt the billing info only if a card number was entered
            boolean hasCC = (orderState.getProperties().get("billing-credit-card-number") != null);
            // The billing file is created only when the card number property is present; a false
            // result or an exception from encryption ends the order as a payment failure.
            if (hasCC && !encryptBillingInfo()) {
                cancelled = true; //just to make sure
                cancelOrder();
                if (uploadMode && !AppSettings.isMac) showUploadTerminated();
                notifyStatus(OrderFileListener.STATUS_PAYMENT_FAILED);
                return null;
            }

            //close all the zip streams
            closeStreams();

            //if uploading and part file is ready, let listeners know
            if (uploadMode) {
                // In upload mode listeners are told about the finished part file; this is the only
                // success notification this method sends.
                notifyOrderCreated();
            } else {
                //we're burning, so tell the user where the order is
                showCompletionDialog();
            }
        } catch (ZipException ze) {
            // ZipException is caught before the generic handler, so zip format problems get their
            // own log text; the message is shown only with dialogs enabled, while the order is
            // always cancelled.
            if (showDialogs) {
                StringBuffer errorMessage = new StringBuffer();
                errorMessage.append("<html>There was an error creating your order. Please restart the <p>");
                errorMessage.append("application and try again. If this problem persists, please ");
                errorMessage.append("<p>contact PhotoWorks (see www.photoworks.example for contact info) <p>");
                errorMessage.append("and we will assist you in finding and fixing the problem. <p>");
                errorMessage.append("Please reference the following error: <p><p>");            
                errorMessage.append(ze);
                DialogUtils.showMessage(ImageMain.instance, errorMessage.toString(),
                        "Could Not Create Order!", JOptionPane.ERROR_MESSAGE);
            }
            // The exception text is logged even when no dialog is shown.
            System.err.println("PROBLEM CREATING ORDER FILE (ZIP EXCEPTION): " + ze);
            cancelled = true; //just to make sure
            cancelOrder();
            ze.printStackTrace();
            return null;
        } catch (RuntimeException re) {
            // Any RuntimeException lands here, including the "Corrupt image" exception from
            // checkImageDimensions and the exception raised when a template file is missing, which
            // is why the text asks the user to replace an image.
            if (showDialogs) {
                StringBuffer errorMessage = new StringBuffer();
                errorMessage.append("<html>It appears that one or more of your high resolution images ");
                errorMessage.append("<p>has been corrupted by another program. Please replace the ");
                errorMessage.append("<p>image referenced below with one that is not corrupt. You can ");
                errorMessage.append("<p>test the corrupt image in Photoshop to ensure our error is correct.");
                errorMessage.append("<p><p>");
                errorMessage.append(re);
                DialogUtils.showMessage(ImageMain.instance, errorMessage.toString(),
                        "Corrupt Image Detected!", JOptionPane.ERROR_MESSAGE);          
            }
            // After logging, the partially written order is removed through cancelOrder, like
            // every other failure path.
            System.err.println("PROBLEM CREATING ORDER FILE CORRUPT IMAGE: " + re);
            re.printStackTrace();
            cancelled = true; //just to make sure
            cancelOrder();
            return null;
        } catch (Exception e) {
            if (showDialogs) {
                StringBuffer errorMessage = new StringBuffer();
                errorMessage.append("<html>There was an error creating your order. Please restart the <p>");
                errorMessage.append("application and try again. If this problem persists, please ");
                errorMessage.append("<p>contact PhotoWorks (see www.photoworks.example for contact info) <p>");
                errorMessage.append("and we will assist you in finding and fixing the problem. <p>");
                errorMessage.append("Please reference the following error: <p><p>");
                errorMessage.append(e);
                DialogUtils.showMessage(ImageMain.instance, errorMessage.toString(),
                        "Could Not Create Order!", JOptionPane.ERROR_MESSAGE);
            }
            System.err.println("PROBLEM CREATING ORDER FILE (GENERIC EXCEPTION): " + e);
            cancelled = true; //just to make sure
            cancelOrder();
            e.printStackTrace();
            return null;
        }
        // The result is null on every path; outcomes reach callers only through the listeners and
        // the cancelled flag.
        return null;
    } //END CREATE ORDER
        
    /**
     *  Creates the progress dialog for the given number of images
     **/
    private void showProgressDialog(int total) {
        
        //make progress dialog
        boolean showCancel = false;
        // The dialog is parented to the owner window when it is a JDialog or JFrame, taking the
        // owner's bounds; otherwise the main window is used.
        if (owner instanceof JDialog) {
            progressDialog =
                    new ProgressDialog2.ThreadDialog((JDialog) owner, total,
                    owner.getBounds(), showCancel);
        } else if (owner instanceof JFrame) {
            progressDialog =
                    new ProgressDialog2.ThreadDialog((JFrame) owner, total,
                    owner.getBounds(), showCancel);
        } else {
            progressDialog =
                    new ProgressDialog2.ThreadDialog(mainApp, total,
                    mainApp.getBounds(), false);
        }
        // Closing the window must not hide it directly; the listener below asks first and only a
        // Yes cancels.
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);        
        // While the question is on screen this worker thread drops to minimum priority, and it
        // returns to maximum priority if the user chooses to continue.
        progressDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent windowevent) {
                try {
                    // setPriority here is the method of the enclosing OrderCreator thread, since
                    // the anonymous listener has no priority of its own.
                    setPriority(Thread.MIN_PRIORITY);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            StringBuffer message = new StringBuffer();
                            message.append("<html><b>Do you want to cancel this order?</b><p>");
                            message.append("Pressing Yes will cancel the order, and pressing <p>");
                            message.append("No will continue creating the order.");
                            String options[] = {"Yes", "No"};
                            // Index 0 is "Yes", so only that answer sets cancelled and deletes the
                            // output; the loops in copyImages see the flag after their current
                            // image.
                            int option = JOptionPane.showOptionDialog(progressDialog,
                                    message.toString(), "Cancel Order", JOptionPane.OK_CANCEL_OPTION,
                                    JOptionPane.WARNING_MESSAGE, null, options,
                                    options[1]);
                            if (option == 0) {
                                cancelled = true;
                                cancelOrder();
                            } else {
                                setPriority(Thread.MAX_PRIORITY);
                            }
                        }
                    });
                } catch (Exception e) {
                    System.err.println("COULD NOT WAIT " + e);
                    return;
                }
            }
        });
        // Cancel is enabled after the dialog was built with showCancel false, so closing through
        // the window uses the listener above.
        progressDialog.setCancelEnabled(true);
    } //END SHOW PROGRESS DIALOG
    
    /**
     * Logs into the lab when uploading to a remote lab or in trial mode;
     * returns true if no login is needed or the login succeeded
     */
    protected boolean loginIfRequired() throws IOException {
        // Login is needed only when uploading, either because the current lab requires it or
        // because the application runs in trial mode; burning never logs in.
        if ((uploadMode && mainApp.getCurrentLab().requiresLogin())
                || (uploadMode && mainApp.isTrialMode())) {
            
            // From createOrder this runs before showProgressDialog, so the dialog is still null
            // there and no title is set.
            if (progressDialog != null) {
                progressDialog.setTitle("Logging into lab...");
            }
            return validateLogin();
        } else {
            return true;
        }
    }
    
    /**
     * Returns if the order creation was cancelled or not
     */
    public boolean isCancelled() {
        return cancelled;
    }
    
    /**
     * Compares the stored dimensions of the image with the dimensions of its file.
     * If width and height were swapped, the user is asked for a replacement file;
     * otherwise the user is warned and may cancel the order.
     */
    private boolean checkImageDimensions(ImageItem image) {
        // Returns false when the order should not go on. Example: stored 3000 x 2000 and file now
        // 2000 x 3000 is a swap, so a replacement is requested; stored 3000 x 2000 and file 2900 x
        // 2000 only warns.
        boolean result = true;
        // Images not on this computer are not measured; their dimensions stay unchecked.
        if (!image.isRemote()) {
            Dimension originalSize = image.getOriginalSize();
            Dimension newSize = null;
            try {
                newSize = SwingCompat.getImageDimensions(image.getOriginalFile());
            } catch (RuntimeException re) {
                // Any runtime failure while reading the header becomes an exception naming the
                // image, which createOrder shows as a corrupt image.
                throw new RuntimeException("Corrupt image: " + image.getName());
            }
            if (!originalSize.equals(newSize)) {
                // Without dialogs any difference in size fails the check, since the user can't be
                // asked.
                if (!showDialogs) return false;
                if (originalSize.width == newSize.height && originalSize.height == newSize.width) {
                    //width and height swapped - ask for a replacement file until one fits or the user cancels
                    do {
                        // The dialog is shown again while the chosen replacement is still swapped
                        // in the same way; it ends when a file fits or the user picks none.
                        croppedFile = new ImageSizeDialog(owner, image,
                        1).getSelectedFile();
                        if (croppedFile != null) {
                            originalSize = image.getOriginalSize(); 
                            newSize = SwingCompat.getImageDimensions(croppedFile); 
                        }
                    } while (croppedFile != null && originalSize.width == newSize.height 
                            && originalSize.height == newSize.width);
                    // No replacement means the order is cancelled; a replacement is set as the
                    // image's file only for this copy, and the caller restores the old file and
                    // deletes croppedFile afterwards.
                    if (croppedFile == null) result = false;
                        else image.setOriginalFile(croppedFile);

                    
                } else { //dimensions changed otherwise - warn the user
                    StringBuffer message = new StringBuffer();
                    message.append("<html>It appears that the dimensions of the original high-resolution <p>");
                    message.append("image have been modified. This will affect how the image is cropped <p>");
                    message.append("and printed at the lab. <p><p>");
                    message.append("The image that was modified is ");
                    message.append(image.getName());
                    message.append(".<p>");
                    message.append("The dimensions were changed from ");
                    message.append(originalSize.width);
                    message.append(" x ");
                    message.append(originalSize.height);
                    message.append(" to ");
                    message.append(newSize.width);
                    message.append(" x ");
                    message.append(newSize.height);
                    message.append(".<p><p>");
                    message.append("You can continue creating this order; however, it is recommended that <p>");
                    message.append("you cancel the order, import this as a new image, and replace any usage <p>");
                    message.append("of the old image with the new image (print orders, composites, etc.). <p><p>");
                    message.append("Would you like to continue creating this order? <p><p>");
                    String options[] = {"Cancel Order", "Continue"};
                    // Index 0 is "Cancel Order", which is also the default button, so accepting
                    // the default stops the order.
                    if (JOptionPane.showOptionDialog(owner, message.toString(), "Image Has Been Cropped",
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                            null, options, "Cancel Order") == 0) {
                        result = false;                    
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Copies the high-res image from the networked computer into the Remote Images
     * folder of the data directory; returns null if copying fails
     */
    private File downloadRemoteImage(ImageItem image) {
        // The copy goes to the "Remote Images" folder of the data directory under the image's own
        // file name, so two remote images with the same name share one target path.
        File copiedFile = new File(AppSettings.getDataDir() + File.separator + "Remote Images", image.getFileName());
        if (!ConnectionManager.copyRemoteFile(image.getOriginalFile(), copiedFile)) { //if copying fails
            if (showDialogs) {
                StringBuffer message = new StringBuffer();
                message.append("<html>An error occurred while reading the image from the networked <p>");
                message.append("computer. Please make sure ");
                message.append(ImageMain.productName);
                message.append(" is running on the <p>");
                message.append("networked computer and try again.");
                String msg = message.toString();
                // When the waiting message can't be shown, the same text is shown with the
                // non-waiting call so the user still sees it.
                if (!DialogUtils.showMessageAndWait(mainApp, msg,
                        "Unable to Read File", JOptionPane.ERROR_MESSAGE, true)) {
                    DialogUtils.showMessage(mainApp, msg, "Unable to Read File", JOptionPane.ERROR_MESSAGE);
                }
            }
            return null;
        }
        return copiedFile;
    }
    
    /**
     * Method to go through each high res image the user wants to order prints of
     * and figure out where it's located and then copy the high res image (or the
     * files of a composite) over to the zip file.
     */
    protected boolean copyImages(HashMap timeStampGroups, ArrayList alternateImages) throws Exception {
        // Sorted list of the directly ordered images; addCompositeItems appends to it to remember
        // which template images and files are already in the order.
        ArrayList orderedImages = orderContents.getSelectedImagesWithCrops();
        Collections.sort(orderedImages);
        boolean copyingNeeded = false;
        int imageNumber = 1;
        
        // Remote images are fetched from the networked computer only when remote import is
        // enabled; otherwise they stay remote and locateImage asks for them.
        boolean canDownload = AppSettings.isRemoteImportEnabled();
        
        // progressDialog must already exist; createOrder creates it just before this call.
        progressDialog.setTitle("Copying high-resolution images...");
        
        // Both loops stop at the next image once cancelled is set, whether by a failed step here
        // or by the progress dialog.
        for (Iterator timeStampGroupIterator = timeStampGroups.entrySet().iterator();
                timeStampGroupIterator.hasNext() && !cancelled;) {
            Map.Entry entry = (Map.Entry) timeStampGroupIterator.next();
            ImportInstance parentImport = (ImportInstance) entry.getKey();
            ArrayList images = (ArrayList) entry.getValue();
            for (Iterator imageItr = images.iterator(); imageItr.hasNext() && !cancelled;) {
                ImageItem item = (ImageItem) imageItr.next();
                
                // imageNumber starts at 1 and counts only images in the groups, matching the total
                // given to showProgressDialog.
                progressDialog.setProgress(imageNumber);
                progressDialog.setStatus(item.getName());
                
                // The original file is remembered so a temporary download can be undone after the
                // image was written.
                File localFile = item.getOriginalFile();
                File downloadTarget = null;
                // A failed download leaves the file unchanged, so the image is still remote and
                // locateImage deals with it.
                if (item.isRemote() && canDownload) {
                    downloadTarget = downloadRemoteImage(item);
                    if (downloadTarget != null) {
                        item.setOriginalFile(downloadTarget);
                    }
                }
                
                // locate the image. If it's not local, prompt user to find it.
                if (item.isComposite()) {
                    // Templates copy their own images and files; a false result cancels the rest
                    // of the order.
                    cancelled = !addCompositeItems(item, orderedImages);
                } else {
                    // True only when the user located the file through the import dialog, which
                    // means the project has changed.
                    boolean imageImported = locateImage(item, parentImport);
                    // Captured before the dimension check, which may swap in croppedFile, so the
                    // file can be restored after writing.
                    File actualFile = item.getOriginalFile();
                    if (!cancelled) {
                        cancelled = !checkImageDimensions(item);   
                    }
                    
                    // Once any image was located by the user, the project is saved after copying
                    // so it keeps the new paths.
                    if (!copyingNeeded) {
                        copyingNeeded = imageImported;
                    }
                    
                    // An image still reported remote after locating is not written into the order.
                    if (!item.isRemote()) {
                        if (!cancelled) {
                            if (alternateImages.contains(item)) {
                                cancelled = !addImage(item);
                            } else {
                                cancelled = !addImage(item);
                            }
                        }
                    }                    
                    // A replacement chosen for swapped dimensions is used for this order only: the
                    // image gets its former file back and the replacement is deleted.
                    if (croppedFile != null) {
                        item.setOriginalFile(actualFile);
                        croppedFile.delete();
                        croppedFile = null;
                    }
                }
                // The downloaded copy is deleted and the image points at its networked path again.
                if (downloadTarget != null) {
                    item.setOriginalFile(localFile);
                    downloadTarget.delete();
                }
                imageNumber++;
            }
        }
        
        // The names of the last part are stored as a group, so the group count then equals the
        // number of parts opened.
        orderState.addGroup(partNames);
        
        // saveProjectAsync is asked only when an image path changed during locating.
        if (copyingNeeded) {
            order.saveProjectAsync();
        }
        
        // True when nothing cancelled the order during copying.
        return !cancelled;
    }
    
    /**
     * Copies the images and files used by a template image into the order. Images
     * not on this computer are copied into the Remote Images folder first.
     */
    private boolean addCompositeItems(ImageItem templateImage, ArrayList orderedItems) throws Exception {
        // collectTemplateFiles returns a mix of ImageItem and File objects; each kind is added
        // once per order, images by equality and files by name.
        boolean copyingNeeded = false;
        File actualFile = null;
        
        boolean canDownload = AppSettings.isRemoteImportEnabled();
        
        ArrayList items = TemplateFiles.collectTemplateFiles(templateImage, order);
        for (Iterator itemsIterator = items.iterator(); itemsIterator.hasNext() && !cancelled;) {
            Object item = itemsIterator.next();
            if (item instanceof ImageItem) {
                ImageItem im = (ImageItem) item;
                // Adding the image to the shared list before copying keeps a later template that
                // uses it from writing it a second time.
                if (!orderedItems.contains(im)) { // only images not added yet
                    orderedItems.add(im);
                    ImportInstance imp = null;
                    ArrayList importInstances = order.getImportInstances();
                    
                    //find the import the image belongs to
                    for (Iterator it = importInstances.iterator(); it.hasNext();) {
                        ImportInstance i = (ImportInstance) it.next();
                        // An image belongs to the import whose time stamp equals its import id;
                        // with no match imp stays null and locateImage gets no import.
                        if (i.getTimeStamp() == im.getImportId()) {
                            imp = i;
                            break;
                        }
                    }
                    
                    File localFile = im.getOriginalFile();
                    File downloadTarget = null;
                    if (im.isRemote() && canDownload) {
                        downloadTarget = downloadRemoteImage(im);
                        if (downloadTarget != null) {
                            im.setOriginalFile(downloadTarget);
                        }
                    }
                    
                    // Taken after a possible download, so the restore below returns first to the
                    // downloaded file and then to the networked path.
                    actualFile = im.getOriginalFile();
                    boolean imageImported = locateImage(im, imp);
                    if (!cancelled) {                    
                        // A failed or refused dimension check cancels the whole order, not just
                        // this template.
                        cancelled = !checkImageDimensions(im);

                    }
                    
                    if (!copyingNeeded) {
                        copyingNeeded = imageImported;
                    }
                    
                    // As for plain images, a template image that is still remote is not written.
                    if (!im.isRemote()) {
                        if (!cancelled) {
                            cancelled = !addImage(im);
                        }
                    }                    
                    if (croppedFile != null) {
                        im.setOriginalFile(actualFile);
                        croppedFile.delete();
                        croppedFile = null;
                    }
                    if (downloadTarget != null) {
                        im.setOriginalFile(localFile);
                        downloadTarget.delete();
                    }
                }
            } else if (item instanceof File) {
                // Template files are compared by name alone, so a second file with the same name
                // from another folder is never written.
                File file = (File) item;
                boolean notYetAdded = true;
                
                for (Iterator it = orderedItems.iterator(); it.hasNext();) {
                    Object added = it.next();
                    if (added instanceof File && file.getName().equals(((File) added).getName())) {
                        notYetAdded = false;
                    }
                }

                //if the file has not yet been added for this image or any other image in this order
                if (notYetAdded) {
                    
                    File downloadTarget = null;
                    File localFile = null;
                    // A file missing on disk is fetched from the networked computer into "Remote
                    // Images"; a failed copy leaves file unchanged so the check below reports it.
                    if (!file.exists() && canDownload) {
                        localFile = file;

                        File downloadDir = new File(AppSettings.getDataDir(), "Remote Images");
                        downloadDir.mkdirs();
                        File copiedFile = new File(downloadDir, file.getName());
                        
                        if (!ConnectionManager.copyRemoteFile(file, copiedFile)) {
                            downloadTarget = null;
                        } else {
                            downloadTarget = copiedFile;
                            file = downloadTarget;
                        }
                    }
                    
                    // The file is recorded before its existence check, so the name is taken even
                    // when it fails.
                    orderedItems.add(file);
                    if (!file.exists()) {
                        if (showDialogs) {
                            StringBuffer message = new StringBuffer();
                            message.append("<html>Could not find composite file <p>");
                            message.append(file);
                            DialogUtils.showMessage(owner, message.toString(), "Could not find file", JOptionPane.WARNING_MESSAGE);
                        }
                        // The missing file ends the order through createOrder's runtime handler,
                        // after the user saw the warning when dialogs are enabled.
                        throw new NullPointerException("Could not file Composite file : " + file);
                    }
                    
                    // Template files skip the size check and are written into the open part; only
                    // when no part is open yet does refresh open one first.
                    if (currentPartFile != null || refresh()) {
                        cancelled = !writeFileToZip(file);
                    } else {
                        cancelled = true;
                    }
                    
                    // The downloaded copy is removed once it is inside the zip.
                    if (downloadTarget != null) {
                        file.delete();
                        downloadTarget = localFile;
                    }
                }
            }
        }
        return !cancelled;
    }
    
    /**
     * Add a file to the zip archive
     */
    protected boolean addFile(File file) {
        // if there is an active output file, check size to see if image will fit
        long size = file.length();
        // The size on disk of the current part is read back, so currentPartSize reflects what was
        // actually flushed into the zip so far.
        if (currentPartFile != null) {
            currentPartSize = currentPartFile.length();
        }
        // -1 means no limit. Example: limit 665,600,000 bytes, part at 600,000,000 and a
        // 100,000,000 byte file give 700,000,000 > limit, so uploading fails here while burning
        // starts a new part.
        if ((size + currentPartSize) > maxPartSize && maxPartSize != -1) {
            if (uploadMode) {
                showOrderTooBigMessage();
                return false;
            }
            // A single file bigger than the whole limit still goes into a part of its own, and the
            // completion dialog mentions the larger files.
            if (size > maxPartSize) {
                sizeLimitExceeded = true;
            }
            // Storing the names of the full part raises the group count, which selects the next
            // file name and the next stream index.
            orderState.addGroup(partNames);
            partNames = new ArrayList();
            currentPartSize = 0;
            currentPartFile = null;
        }
        // Same naming as refresh(); the part number is group count plus one.
        if (currentPartFile == null) {
            String orderID = (String) orderState.getProperties().get("Order ID");
            String fileName = null;
            if (orderID == null) {
                fileName = orderFilePartPrefix + String.valueOf(orderState.getGroupCount() + 1);
            } else {
                fileName = FileUtils.sanitizeName(orderID);
                if (orderState.getGroupCount() > 0) {
                    fileName += "_Part" + String.valueOf(orderState.getGroupCount() + 1);
                }
            }
            
            currentPartFile = new File(outputDir, fileName + ".zip");
            currentPartFile.getParentFile().mkdirs();
            if (!openStreams(currentPartFile)) {
                return false;
            }
        }
        
        // we should be good to go, now add the file
        currentPartSize += file.length();
        
        // The file is written into the stream of the current part under its own name.
        return writeFileToZip(file);
    }
    
    /**
     * Add an image to the zip archive
     */
    protected boolean addImage(ImageItem image) {
        // if there is an active output file, check size to see if image will fit
        long size = image.getOriginalFile().length();
        // Same part splitting as addFile, but also records the file name of the image for the
        // part's group.
        if (currentPartFile != null) {
            currentPartSize = currentPartFile.length();
        }
        // In upload mode the whole order must fit one part, so exceeding the lab limit shows the
        // size message and stops.
        if ((size + currentPartSize) > maxPartSize && maxPartSize != -1) {
            if (uploadMode) {
                showOrderTooBigMessage();
                return false;
            }
            // The oversized image gets a part of its own and the flag changes the completion
            // message.
            if (size > maxPartSize) {
                sizeLimitExceeded = true;
            }
            // Once the names of the full part are stored, partNames starts empty for the next
            // part.
            orderState.addGroup(partNames);
            partNames = new ArrayList();
            currentPartSize = 0;
            currentPartFile = null;
        }
        if (currentPartFile == null) {
            // A new part is opened when none is open, either at the first image or after a split.
            if (!refresh()) {
                return false;
            }
        }
        
        // we should be good to go, now add the image
        partNames.add(image.getFileName());
        // Only the uncompressed length is added; the next call reads the real part length from
        // disk instead.
        currentPartSize += image.getOriginalFile().length();
        
        // Written through writeImage so subclasses can wrap the stream per image.
        return writeImage(image);
    }
    
    /**
     * Method to refresh the name of the zip files written and also set up the output streams to write the file correctly
     */
    protected boolean refresh() {
        // Example: with no Order ID and two closed parts the file is OrderFile_Part3.zip; with an
        // Order ID, the first part has the sanitized ID alone and later parts add _Part2, _Part3
        // and so on.
        String orderID = (String) orderState.getProperties().get("Order ID");
        String fileName = null;
        if (orderID == null) {
            fileName = orderFilePartPrefix + String.valueOf(orderState.getGroupCount() + 1);
        } else {
            fileName = FileUtils.sanitizeName(orderID);
            if (orderState.getGroupCount() > 0) {
                fileName += "_Part" + String.valueOf(orderState.getGroupCount() + 1);
            }
        }
        
        // The part is created inside outputDir, whose folders are made first since the burn folder
        // may not exist yet.
        currentPartFile = new File(outputDir, fileName + ".zip");
        currentPartFile.getParentFile().mkdirs();
        // A failure to open the streams leaves currentPartFile set but without a stream.
        if (!openStreams(currentPartFile)) {
            return false;
        }
        return true;
    }

    /**
     * Opens the output streams of the current part file, so zip entries can be written to it
     */
    protected boolean openStreams(File file) {
        try {
            // The stream is opened on currentPartFile; the callers shown pass that same file, and
            // the parameter feeds only the error text.
            FileOutputStream fOut = new FileOutputStream(currentPartFile);
            ZipOutputStream zOut = new ZipOutputStream(fOut);
            // Both streams are appended at the same position, which writeImage and writeFileToZip
            // later reach through the group count.
            fileStreams.add(fOut);
            zipStreams.add(zOut);
            return true;
        } catch (IOException ioe) {
            // When the order was already cancelled, the failure is expected and no message is
            // shown.
            if (cancelled) {
                return false; // jumping ship
            }
            System.err.println(" COULD NOT CREATE OUTPUT STREAMS " + ioe);
            ioe.printStackTrace();
            if (showDialogs) {
                StringBuffer message = new StringBuffer();
                message.append("<html>There was a problem creating the order file for <p>");
                message.append("this order. It appears there is a file with the same name as the <p>");
                message.append("order file we are trying to create. Please try to locate :<p>");
                message.append(file.toString());
                message.append("<p>");
                message.append("delete or rename it if it exists, then try to create this order <p>");
                message.append("again. If this problem persists, report this bug :<p>");
                message.append(ioe);
                DialogUtils.showMessage(ImageMain.instance, message.toString(),
                        "Problem creating order", JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
    }

    /**
     * Looks for a missing image in the last search folder and otherwise asks the
     * user to locate it. Returns true if the user located the image.
     */
    private boolean locateImage(ImageItem item, ImportInstance parentImport) {
        // Returns true only when the user located the image through the dialog; finding it in the
        // last search folder does not count as a project change.
        boolean imageLocated = false;
        // try loading from the last search folder
        if (!item.getOriginalFile().exists() && searchDirectory != null) {
            // Missing images are first looked for by file name in the folder where the user found
            // the previous one.
            File test = new File(searchDirectory, item.getFileName());
            if (test.exists()) {
                item.setOriginalFile(test);
                item.refreshImage();
            }
        }
        
        // if image is still not local, ask where to find it
        if (item.isRemote()) {
            if (showDialogs) {
                ImportDialog fileDialog =
                        new ImportDialog(owner, item.getOriginalFile(), item, new LocateImageText(), true);
                try {
                    // invokeAndWait shows the dialog on the event thread and blocks this thread
                    // until the user has answered.
                    SwingUtilities.invokeAndWait(fileDialog);
                    // The chosen folder is kept for the next missing images, so a whole moved
                    // import needs to be found only once.
                    searchDirectory = fileDialog.getChosenFolder();
                    // Result 0 means the user gave up, which cancels the order.
                    if (fileDialog.getResult() == 0) {
                        cancelled = true;
                    }

                    if (!cancelled) {
                        imageLocated = true;
                    }
                } catch (Exception e) {
                    String message = "<html>There was a problem creating your order. " +
                            "<p>Please restart the application and try again.";
                    DialogUtils.showMessage(ImageMain.instance,
                            message, "Could Not Create Order!",
                            JOptionPane.ERROR_MESSAGE);
                    cancelled = true;
                }
            } else {
                // Without dialogs a missing image cancels the order at once.
                cancelled = true;
                return false;
            }
        }
        return imageLocated;
    }
    
    /**
     * Writes the image to the zip file of the current part, through the stream returned by wrapStream()
     */
    protected boolean writeImage(ImageItem image) {
        // The part being written is the one at the current group count, because addGroup runs only
        // when a part is closed.
        ZipOutputStream zOut = (ZipOutputStream) zipStreams.get(orderState.getGroupCount());
        if (zOut == null) {
            return false;            
        }
        
        // Subclasses can wrap the stream per image; this class returns it unchanged.
        ZipOutputStream zipOut = wrapStream(zOut, image);
        try {
            // The entry uses the image name, which replaceImageReferences also puts into order.xml
            // so each reference matches an entry.
            String entryName = image.getName();
            FileUtils.addFileToZip(image.getOriginalFile(), entryName, zipOut);
            return true;
        } catch (IOException ioe) {
            // An error after cancelling is expected, since cancelOrder has already closed the
            // streams.
            if (cancelled) {
                return false; // jumping ship
            }
            ioe.printStackTrace();
            // A failed copy cancels the order, which stops the loops in copyImages.
            cancelled = true;
            if (showDialogs) {
                StringBuffer message = new StringBuffer();
                message.append("<html>There was a problem copying the high resolution image :<p>");
                message.append(image.getOriginalFile().toString());
                message.append("<p>");
                message.append("Please make sure this image exists and try to create the order again. <p>");
                message.append("If this problem persists, please report the following error to PhotoWorks: <p>");
                message.append(ioe.toString());
                DialogUtils.showMessage(ImageMain.instance, message.toString(),
                        "Error copying high-res image", JOptionPane.ERROR_MESSAGE);
            }

            return false;
        }
    }
    
    /**
     * Method to write the file to the zip file of the current part
     */
    protected boolean writeFileToZip(File file) {
        // Same stream lookup as writeImage; the entry name is the file's own name.
        ZipOutputStream zOut = (ZipOutputStream) zipStreams.get(orderState.getGroupCount());
        if (zOut == null) {
            return false;            
        }
        
        try {
            FileUtils.addFileToZip(file, file.getName(), zOut);
            return true;
        } catch (IOException ioe) {
            // Errors after a cancel are expected because the streams have been closed.
            if (cancelled) {
                return false; // jumping ship
            }
            // The copy failure cancels the rest of the order; the caller also turns false into
            // cancelled.
            cancelled = true;
            if (showDialogs) {
                StringBuffer message = new StringBuffer();
                message.append("<html>There was a problem copying the high resolution image :<p>");
                message.append(file.getAbsolutePath());
                message.append("<p>");
                message.append("Please make sure this image exists and try to create the order again. <p>");
                message.append("If this problem persists, please report the following error to PhotoWorks: <p>");
                message.append(ioe.toString());
                DialogUtils.showMessage(ImageMain.instance, message.toString(),
                        "Error copying high-res image", JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }        
    }
    
    /**
     * Returns the stream an image is written to; subclasses may wrap it
     */
    protected ZipOutputStream wrapStream(ZipOutputStream out, ImageItem imageItem) {
        // Hook for subclasses that need to filter what is written per image.
        return out;
    }
    
    /**
     * Add the file to all the streams
     */
    protected void writeFileToAllParts(File file) throws IOException {
        // Every part gets its own copy of the file, so each part carries the order XML, details
        // and billing data alongside its images.
        try {
            for (Iterator it = zipStreams.iterator(); it.hasNext();) {
                ZipOutputStream zOut = (ZipOutputStream) it.next();
                FileUtils.addFileToZip(file, file.getName(), zOut);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Rethrown as IOException so writeOrderXml and createOrder handle it like other write
            // errors.
            throw new IOException("Error Compressing Order File : /n/n" + ioe.toString());
        }
    }
    
    /**
     * Add the album information to the order document
     */
    private void addAlbumsInfo(Document orderDoc) throws IOException {
        // The albums element is appended to the first element named like rootElementName.
        Element rootElement = (Element) orderDoc.getElementsByTagName(rootElementName).item(0);
        
        //check all available albums
        Map albumMap = (Map) AlbumStorage.loadAlbumNames(order)[1];
        
        Element albumsInfoElement = orderDoc.createElement(albumsInfoElementName);
        // The album version is written as the first child before any album.
        albumsInfoElement.appendChild(XmlUtils.createElementNode(orderDoc, albumVersionElementName, new Double(albumVersion)));
        
        for (Iterator albumIt = albumMap.keySet().iterator(); albumIt.hasNext();) {
            
            String albumName = (String) albumIt.next();
            File albumFile = null;
            if (albumName != null) {
                // The album file path is the stored path plus the .album extension.
                albumFile = new File(albumMap.get(albumName) + ".album");
            }
            Map albumParams = null;
            if (albumFile != null) {
                albumParams = AlbumStorage.loadAlbumPreferences(albumFile);
            }
            // Albums whose preferences can't be read or are empty: with dialogs the user may skip
            // the album or answer No to stop the order; without dialogs the order stops.
            if (albumParams == null || albumParams.size() <= 0) {
                if (showDialogs) {
                    StringBuffer message = new StringBuffer();
                    message.append("An error occured while loading data from album: ");
                    message.append(albumName).append(".\n");
                    message.append("Continue making this order without attempting to add this album?");
                    int result = JOptionPane.showConfirmDialog(mainApp, message.toString(), "Album Data Error", JOptionPane.YES_NO_OPTION);
                    if (result == JOptionPane.NO_OPTION) {
                        throw new IOException();
                    }
                    // skip this album
                    continue;
                } else {
                    throw new IOException();
                }
            }
            // Only albums whose stored order number matches this order are added; others are
            // loaded and skipped.
            if (((Integer) albumParams.get("OrderNumber")).intValue() == orderContents.getOrderNumber()) {
                // The album is built from its preferences only to write it out.
                AlbumPanel2 album = new AlbumPanel2(albumParams, mainApp, albumFile, false);
                
                try {
                    AlbumXmlWriter writer = new AlbumXmlWriter();
                    // Any failure while writing the album element stops the order as an
                    // IOException.
                    Element albumElement = writer.toElement(album, orderDoc);
                    albumsInfoElement.appendChild(albumElement);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IOException(e.toString());
                }
                
                // Mat images are rendered only when the current lab accepts album data; a failure
                // there only logs and the order goes on.
                if (mainApp.getCurrentLab().supportsAlbumData())  {
                    try {
                        addAlbumData(album);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Highlights are cleared before the album panel is dropped.
                album.clearHighlights();
                album = null;
            }
            
        }
        
        rootElement.appendChild(albumsInfoElement);
    }
    
    /**
     * Writes the mats of the album as JPEG files into the additional details folder
     */
    private void addAlbumData(AlbumPanel2 album) throws Exception {
        
        // The mats are rendered through a thumbnail of the album with 700 as its first argument.
        MatThumbnail thumbnail = new MatThumbnail(700, album, false, false);
        ArrayList mats = thumbnail.getMats();
        // Each album gets its own folder under the details folder, named after its sanitized
        // AlbumNameID setting.
        String name = FileUtils.sanitizeName(album.getAlbumSetting("AlbumNameID"));
        File dir = new File(getDetailsDir(), name);
        dir.mkdirs();
        
        progressDialog.setStatus("Copying Album Data");
        progressDialog.setMaximum(mats.size());
        
        for (int i = 0; i < mats.size(); i++) {
            BufferedImage image = thumbnail.render(i);
            // Files are named mat0.jpg, mat1.jpg and so on in mat order, written at JPEG quality
            // 0.9.
            String fileName = "mat" + String.valueOf(i) + ".jpg";
            ImageScaler.writeJpeg(image, new File(dir, fileName), 0.9f);
            // The bar is reused with the mat count as maximum and advanced by mat index, so it
            // starts at 0.
            progressDialog.setProgress(i);
        }
    }
    
    /**
     * Returns the AdditionalOrderDetails folder in the output folder, creating it if needed
     */
    private File getDetailsDir() {
        // Every call returns the same folder under outputDir and creates it when missing, so
        // callers don't need to check it exists.
        File detailsDir = new File(outputDir, "AdditionalOrderDetails");
        detailsDir.mkdirs();
        return detailsDir;
    }
    
    /**
     * Zips the details folder, adds the zip to all parts and deletes both
     */
    private void zipDetailsDir() throws IOException, ZipException {
        File dir = getDetailsDir();
        // The zip lands next to the folder: outputDir/AdditionalOrderDetails.zip.
        File targetFile = new File(dir.getParentFile(), dir.getName() + ".zip");
        FileUtils.zipFolder(dir, targetFile);
        // After it has been added to every part, both the folder and the zip are deleted, so
        // nothing of it stays in the output folder.
        writeFileToAllParts(targetFile);
        FileUtils.deleteRecursively(dir);
        FileUtils.deleteRecursively(targetFile);
    }
    
    /**
     * Encrypt the billing information
     */
    protected boolean encryptBillingInfo() throws Exception {
        // The billing text is card number, expiry month, expiry year and CVV2 joined with "--"; a
        // missing property is joined as "null".
        String separator = "--";
        Map prefs = orderState.getProperties();
        String info = prefs.get("billing-credit-card-number") + separator
                + prefs.get("billing-credit-card-expiration-month") + separator
                + prefs.get("billing-credit-card-expiration-year") + separator
                + prefs.get("billing-credit-card-cvv2");
        DataOutputStream o = null;
        boolean remoteOperation = false;
        try {
            //download the current public key from the lab; the local copy is used if this fails
            byte[] key = AddressLookup.fetchPublicKey(mainApp.getCurrentLab().getServerUrl());
            // The key is written byte by byte to the temporary file and moved over pkey only after
            // writing succeeded, so a failed download keeps the previous key.
            o = new DataOutputStream(new FileOutputStream(publicKeyTempFile));
            for (int i = 0; i < key.length; i++) {
                o.writeByte(key[i]);
            }
            o.flush();
            o.close();
            // Marks that the stream has already been closed, so the finally block closes it only
            // when writing stopped part way.
            remoteOperation = true;
            if (publicKeyFile.exists()) {
                publicKeyFile.delete();
            }
            publicKeyTempFile.renameTo(publicKeyFile);
        } catch (IOException ioe) {
            // Without a downloaded key the existing pkey file is used for encryption.
            System.err.println("Unable to download public key for CC encrypting, using local copy instead");
            ioe.printStackTrace();
        } finally {
            if (!remoteOperation && o != null) {
                o.close();
            }
        }
        
        // The encrypted file is created in the working directory.
        File encryptedFile = new File(billingInfoFileName);
        try {
            // Encryption reads the public key from pkey and writes the result file; any exception
            // leaves this method and createOrder cancels the order.
            CardEncryptor.encryptFile(info, publicKeyFile.getAbsolutePath(), encryptedFile.getAbsolutePath());
            writeFileToAllParts(encryptedFile);
        } finally {
            // The plain result file is deleted whether encryption and copying succeeded or not.
            if (encryptedFile.exists()) {
                encryptedFile.delete();
            }
        }
        
        // Failures arrive as exceptions rather than a false result.
        return true;
    }
    
    /**
     * Write the order to the order.xml document
     */
    protected boolean writeOrderXml() throws IOException, ZipException, Exception {
        
        // order.xml is built in the output folder, copied into every part and deleted again.
        File tempFile = new File(outputDir, "order.xml");
        try {
            // The steps run in this order: image keys are replaced by names, album info and mat
            // images are added, low-res crops are rendered into the details folder, and only then
            // is the XML written.
            Document orderDoc = orderContents.buildSubmissionDocument(order, orderState, "standard");
            replaceImageReferences(orderDoc);
            addAlbumsInfo(orderDoc);
            copyLowResImages();
            order.writeDocument(orderDoc, tempFile);
            writeFileToAllParts(tempFile);
        } catch (ZipException ze) {
            ze.printStackTrace();
            tempFile.delete();
            // Rewrapped as ZipException so createOrder's zip handler reports it.
            throw new ZipException("There was an error creating the order XML file. Please report the error : " + ze.toString());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            tempFile.delete();
            throw ioe;
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
            tempFile.delete();
            // A parser setup error is reported as an IOException.
            throw new IOException("There was an error creating the order XML file. Please report the error : " + pce.toString());
        }
        // The temporary file is also removed after success, leaving only the copies inside the
        // parts.
        tempFile.delete();
        
        // When the order settings are enabled, their output file is added to every part if it
        // exists; errors here are only logged.
        if (orderState.isEnabled()) {
            File supplementalFile = orderState.getOutputFile();
            
            if (supplementalFile != null && supplementalFile.exists()) {
                try {
                    writeFileToAllParts(supplementalFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        // add the additional order details, if any
        try {
            // The details folder is zipped and added only when it holds files; failures are logged
            // and the order still completes.
            if (getDetailsDir().listFiles().length > 0) {
                zipDetailsDir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The details folder is removed either way, so a burned order folder keeps only the part
        // zips.
        FileUtils.deleteRecursively(getDetailsDir());
        
        return true;
    }
    
    /**
     * Shows where the burned order was created and lets the user move the order folder
     */
    private void showCompletionDialog() {

        // The message mentions oversized images when sizeLimitExceeded was set while splitting
        // parts.
        String titleText = null;
        if (sizeLimitExceeded) { //some images were bigger than the part size
            StringBuffer title = new StringBuffer();
            title.append("<html>The order was created successfully, but unfortunately one or more of the images ordered <p>was bigger then the size of the order file you specified, so you will find those <p>order files will be the size of the image. The order files can be found in a folder at: <p>");
            titleText = title.toString();
        } else {
            titleText = "<html>The order was created successfully, and can be found at: <p><p>";
        }
        StringBuffer message = new StringBuffer();
        message.append(titleText);
        message.append(outputDir.toString());
        message.append("<p><p>");
        message.append("You can now burn those order files to a CD and deliver it to your lab. If <p>");
        message.append("you would like to save the order to a different location, press the <p>");
        message.append("\"Move Order\" button, and locate the folder you would like to save the order <p>");
        message.append("in. Press the \"Finish\" button if you do not wish to move the order file");
        String options[] = {"Move Order", "Finish"};
        String title = "Order Created Successfully";
        
        // the job is done, kill the progress bar or move it out of the the path
        File newDir;
        // On Mac the progress dialog is only hidden here; dismissProgressDialog at the end
        // disposes it on every platform.
        if (AppSettings.isMac) {
            progressDialog.setVisible(false);
        } else {
            progressDialog.dispose();
        }

        // Defaults to 1, "Finish", so without dialogs the order stays in outputDir.
        int option = 1;
        
        if (showDialogs) {
            option = JOptionPane.showOptionDialog(owner,
                    message.toString(), title, JOptionPane.YES_NO_OPTION,
                    JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
        }
        if (option == 0) {
            
            // The chooser starts in the folder that holds the order folder.
            final JFileChooser chooser = new JFileChooser(outputDir.getParentFile());
            
            if (!AppSettings.isMac) {
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            } else {
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                // On Mac files and folders can be selected, but the filter lists only folders.
                chooser.setFileFilter(new MacFileFilter());
            }
            
            chooser.setApproveButtonToolTipText("Select this folder to move the order file to.");
            chooser.setDialogTitle("Select folder to move order to.");
            // chooserResult is written on the event thread inside invokeAndWait, which blocks this
            // thread until the chooser closes.
            chooserResult = JFileChooser.APPROVE_OPTION;
            try {                
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        chooserResult = chooser.showDialog(owner, "Select");
                    }
                });
            } catch (Exception e) {
                System.err.println(" AN ERROR WAS THROWN WHEN TRYING TO DISPLAY A  JFILE CHOOSER W"
                    +"HEN ALLOWING THE USER TO SELECT WHERE TO PUT THE ORDER" + e);
            }
            
            // Only an approved choice is used; cancelling the first chooser leaves the order where
            // it is.
            if (chooserResult == JFileChooser.APPROVE_OPTION) {
                newDir = chooser.getSelectedFile();
                
                // The chooser is shown again until the choice is an existing writable folder or
                // the user cancels; after a cancel newDir may still be invalid, which the later
                // check handles.
                while (!newDir.exists() || !newDir.canWrite()) {
                            
                    chooserResult = JFileChooser.APPROVE_OPTION;
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                chooserResult = chooser.showDialog(owner, "Select");
                            }
                        });
                    } catch (Exception e) {
                        System.err.println(" AN ERROR WAS THROWN WHEN TRYING TO DISPLAY A JFILE CHOOSER WHEN ALLOW"
                            +"ING THE USER TO SELECT WHERE TO PUT THE ORDER" + e);
                    }

                    if (chooserResult == JFileChooser.APPROVE_OPTION) {
                        newDir = chooser.getSelectedFile();
                    } else {
                        break;
                    }
                }
                
                // A file chosen on Mac is replaced by its parent folder.
                if (AppSettings.isMac) {
                    if (newDir.exists() && newDir.canWrite() && newDir.isFile()) {
                        newDir = newDir.getParentFile();
                    }
                }
                
                // The order is moved only into an existing writable folder different from
                // outputDir.
                if (newDir.exists() && newDir.canWrite()
                        && !newDir.getAbsolutePath().equals(outputDir.getAbsolutePath())) {
                    
                    int rememberFolder = 1;
                    
                    message = new StringBuffer();
                    message.append("Do you want to remember this location for the next order file?");
                    options = new String[] {"Yes", "No"};
                    title = "Remember Location?";
                    
                    // Index 0 is "Yes"; the folder is then saved as the default order folder for
                    // the next order.
                    if (JOptionPane.showOptionDialog(owner, message.toString(), title, JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE, null, options, options[1]) == 0) {
                        AppSettings.setOrderDirectory(newDir);
                        AppSettings.save();
                    }

                    
                    // renameTo returns false when the folder can't be moved there, and the user is
                    // told where the order remains.
                    if (!outputDir.renameTo(new File(newDir, outputDir.getName()))) {
                        message = new StringBuffer();
                        message.append("<html>We could not save the order to the location you specified, so it <p>");
                        message.append(" will be saved at :<p>");
                        message.append(outputDir.getAbsolutePath());
                        message.append("<p>");
                        message.append("Please try to select a different location next time you create an order.");
                        JOptionPane.showMessageDialog(owner, message.toString(),
                                "Could not move order!", JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        }

        // Disposes the progress dialog on every platform once the user has finished here.
        dismissProgressDialog();
    }
    
    /**
     * Tells the user that the upload was terminated
     */
    private void showUploadTerminated() {
        // Shown only with dialogs enabled; createOrder calls it for uploads and not on Mac.
        if (showDialogs) {
            DialogUtils.showMessage(ImageMain.instance,
                    "Your upload was terminated.", "Upload Terminated", JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * Returns the upload folder when uploading; otherwise a new folder named after
     * the project in the order folder
     */
    private File createOutputDir() {
        // Uploads go straight into the upload folder without a project subfolder; burned orders
        // get a fresh folder.
        File defaultDir;
        
        if (uploadMode) {
            return AppSettings.getUploadDirectory();        
        } else {
            defaultDir = AppSettings.getOrderDirectory();
            if (defaultDir == null) {
                defaultDir = FileUtils.getDefaultDirectory();
            } else {
                defaultDir = FileUtils.resolveDirectory(defaultDir);
            }
        }
        
        // Invalid characters become underscores; an empty name becomes "New Order".
        String projectName = FileUtils.replaceInvalidChars(order.getProjectName(), '_');
        if ("".equals(projectName) || projectName == null) {
            projectName = "New Order";
        }
        File outputDir = new File(defaultDir, projectName);
        int index = 1;
        // Existing folders are never reused. Example: if "Holiday" exists, "Holiday1" is tried,
        // then "Holiday2", until one is free.
        while (outputDir.exists()) {
            outputDir = new File(defaultDir, projectName + String.valueOf(index));
            index++;
        }
        // The chosen path is passed through resolveDirectory before being returned.
        return FileUtils.resolveDirectory(outputDir);
    }
    
    public File getOutputDir() {
        return outputDir;
    }
    
    public File getCurrentPartFile() {
        return currentPartFile;
    }
    
    /**
     * Counts the images for the progress dialog
     */
    private int countImages(Map images) {
        // Adds up the sizes of all groups; an empty map gives 0.
        int total = 0;
        for (Iterator it = images.values().iterator(); it.hasNext();) {
            total += ((ArrayList) it.next()).size();
        }
        return total;
    }
    
    /**
     * Init what the max size of an order part can be.
     */
    private void initMaxPartSize() {
        // Uploads use the lab's maximum upload size; burns take the media size from the order
        // settings in MB, e.g. 650 x 1,024,000 = 665,600,000 bytes; with neither, -1 means no
        // limit.
        if (uploadMode) {
            maxPartSize = mainApp.getCurrentLab().getMaxUploadSize();
        } else if (orderState != null) {
            // the order settings give the part size in MB
            maxPartSize = orderState.getMediaSize();
            maxPartSize *= 1024000;
        } else {
            maxPartSize = -1;
        }
    }
    
    /**
     * Closes the streams, clears the parts and deletes the output folder (or the part file when uploading)
     */
    private void cancelOrder() {
        // Streams are closed first so the part files can be deleted.
        closeStreams();
        
        if (orderState != null) {
            // Clears the file name groups so the settings hold no parts of the failed order.
            orderState.clearGroups();
        }
        
        // Uploading deletes only the last part file because outputDir is the shared upload folder;
        // burning removes the whole new order folder.
        if (uploadMode) {
            if (currentPartFile != null) {
                currentPartFile.delete();
            }
        } else if (outputDir.exists()) {
            FileUtils.deleteRecursively(outputDir);
        }
        
        // The progress dialog is disposed even when the order failed before it was shown.
        dismissProgressDialog();
    }

    /**
     * Called to dismiss the progress dialog
     */
    public void dismissProgressDialog() {
        // Safe to call before the dialog exists, since a null dialog is skipped.
        if (progressDialog != null) {
            progressDialog.dispose();
        }
    }
    
    /**
     * Groups the ordered images by the import they belong to. Returns the groups
     * and the images whose file path occurs more than once.
     */
    protected Object[] groupImagesByOrder() {
        // Keyed by import time stamp, so each ordered image can find its import's list by its
        // import id.
        Map importCleanGroups = new HashMap();

        ArrayList imports = order.getImportInstances();

        // one group per import
        for (Iterator it = imports.iterator(); it.hasNext();) {
            ImportInstance im = (ImportInstance) it.next();
            importCleanGroups.put(new Long(im.getTimeStamp()), new ArrayList());
        }

        // One time stamp for the whole run, so all images without a known import share a single
        // new import.
        long timeStamp = System.currentTimeMillis();
        ArrayList allImages = new ArrayList();
        ArrayList duplicatePaths = new ArrayList();
        Map groups = new HashMap();
        // Only images with at least one ordered size are grouped; all others stay out of the
        // order.
        for (Iterator it = order.getAllImagesList().iterator(); it.hasNext();) {
            ImageItem item = (ImageItem) it.next();
            if (orderContents.hasOrderedSizes(item)) {
                // Paths are compared as strings; the second and later images with the same path
                // are listed as duplicates but still grouped.
                if (allImages.contains(item.getOriginalFile().toString())) {
                    duplicatePaths.add(item);
                }
                allImages.add(item.getOriginalFile().toString());
                Long importTime = new Long(item.getImportId());
                if (importCleanGroups.containsKey(importTime)) {
                    //import group exists
                    ArrayList group = (ArrayList) importCleanGroups.get(importTime);
                    group.add(item);
                } else {
                    // the import group has not yet been created
                    Long timeStampKey = new Long(timeStamp);
                    ArrayList group = (ArrayList) importCleanGroups.get(timeStampKey);
                    if (group == null) {
                        group = new ArrayList();
                        importCleanGroups.put(timeStampKey, group);
                        // The new import is named after the folder of the first such image and
                        // saved to the project so later orders find it.
                        order.addImportInstance(new ImportInstance(item.getOriginalFile().getParentFile(), timeStamp));
                        order.saveProjectAsync();
                    }
                    group.add(item);
                }
            }
        }

        // Walks the project's imports again, now including any new one, and keeps only those with
        // ordered images, keyed by the ImportInstance itself.
        for (Iterator it = order.getImportInstances().iterator(); it.hasNext();) {
            ImportInstance imp = (ImportInstance) it.next();
            if (((ArrayList) importCleanGroups.get(new Long(imp.getTimeStamp()))).size() > 0) {
                groups.put(imp, importCleanGroups.get(new Long(imp.getTimeStamp())));
            }
        }

        // Element 0 is the map from import to images, element 1 the duplicate-path images.
        return new Object[]{groups, duplicatePaths};
    }
    
    /**
     * Only prints the message to standard output; no dialog is shown.
     */
    protected void reportCorruptProjectData() {
        StringBuffer errorMessage = new StringBuffer();
        errorMessage.append("<html>There was a problem creating your order! It appears ");
        errorMessage.append("<p>your project data has become corrupt and we have been unable ");
        errorMessage.append("<p>to detect information about the original high resolution ");
        errorMessage.append("<p>images you imported into the project. Please try restarting ");
        errorMessage.append("<p>the application recreating this order. If this problem persists ");
        errorMessage.append("<p>please notify PhotoWorks of the problem and try recreating ");
        errorMessage.append("<p>the project and the order. Sorry for any inconvenience.");
        System.out.println(errorMessage.toString());
    }
    
    /**
     * Checks for a connection first (with the progress dialog as parent when dialogs are on), then
     * whether the configured lab server is reachable, and only then asks the lab which login flow
     * to use.
     */
    protected boolean validateLogin() throws IOException {
        if (showDialogs) {
            if (!ConnectionChecker.isConnected((Component) progressDialog)) {
                return false;
            }
        } else if (!ConnectionChecker.isConnected()) {
            return false;
        }
        
        // Reachability is tested against the application's configured server URL, while the login
        // itself goes to the project lab's server URL.
        final String SERVER_URL = AppSettings.labServerUrl;
        if (!ConnectionChecker.isReachable(SERVER_URL)) {
            StringBuffer messageBuffer = new StringBuffer();
            messageBuffer.append("<html>Could not connect to the PhotoWorks server to validate ");
            messageBuffer.append("<p>your password. Please try again in a couple of ");
            messageBuffer.append("<p>minutes. If this problem persists, please notify ");
            messageBuffer.append("<p>PhotoWorks of this problem.<p>");
            String message = messageBuffer.toString();
            if (showDialogs) {
                ImageMain owner = mainApp;
                if (!DialogUtils.showMessageAndWait(owner, message, "Could not connect to server",
                        JOptionPane.WARNING_MESSAGE)) {
                    DialogUtils.showMessage(owner, message,
                            "Could not connect to server",
                            JOptionPane.WARNING_MESSAGE);
                }
            }
            return false;
        }
        
        String id = null;
        String status = fetchLoginStatus();
        boolean result;
        // "decline" or "error" switch to the password-only check; any other answer is passed on as
        // the id for the account login.
        if (status.equals("decline")
                || status.equals("error")) {
            result = loginWithPasswordPrompt();
        } else {
            result = loginWithServer(status);
        }
        return result;
    }
    
    /**
     * Asks the lab server for its login status; returns "error" if the request fails
     */
    private String fetchLoginStatus() throws IOException {
        
        // The status is the first element of the lab's answer; an IOException yields "error",
        // which leads to the password-only check.
        Lab lab = order.getLab();
        
        String result = "error";
        try {
            ArrayList elements = LoginService.fetchStatus(lab.getServerUrl());
            result = (String) elements.get(0);
        } catch (IOException ioe) {
            result = "error";
        }
        return result;
    }
    
    /**
     * Checks the password with the lab server, asking for the login until it is
     * accepted or the user cancels
     */
    private boolean loginWithPasswordPrompt() throws IOException {
        // The saved password and login are used first; the dialog appears at once when both are
        // empty or the password is not remembered.
        Lab lab = order.getLab();
        
        String password = lab.getAccountPassword();
        lab.loadCredentials();
        
        String login = AppSettings.getSavedLogin();
        if (login == null) login = "";
        
        boolean validated = false;
        
        boolean passwordRemembered = lab.isRememberPassword();
        boolean firstTry = true;
        // Example: a remembered password with a saved login skips the first dialog; an
        // unremembered password always prompts.
        if (("".equals(password) && "".equals(login))
                || !passwordRemembered) {

            // Set before the dialog so its remember box starts checked, since showLoginDialog
            // passes lab.isRememberPassword().
            lab.setRememberPassword(true);
            if (showDialogs) {
                LoginDialog loginDialog = showLoginDialog(lab, login, null, false, false);
                if (loginDialog == null || loginDialog.isCancelled()) {
                    return false;
                }
                login = loginDialog.getAccountNumber();
                password = loginDialog.getPassword();
            }
            // After a first dialog, any further dialog shows the red "Login incorrect" text.
            firstTry = false;
        }
        
        ArrayList elements = null;
        
        // Only the password is sent to the lab server; login is used just to fill the dialog.
        elements = LoginService.checkLogin(lab.getServerUrl(), password);
        // Accepted only when the first answer element equals "accept", ignoring case.
        if (elements != null && elements.size() > 0 && "accept".equalsIgnoreCase((String) elements.get(0))) {
            validated = true;
        }
        
        if (validated) {
            return true;
        }
        
        // Without dialogs there is one try only.
        if (!showDialogs) return false;
        
        // Asks again until the server accepts, the user cancels or the order is cancelled.
        while (!cancelled && !validated) {
            //ask again, telling the user the login was incorrect
            LoginDialog loginDialog = showLoginDialog(lab, login, firstTry ? null : "<html><font color=red>Login incorrect. Please try again.", false, false);
            // Only the first retry after stored credentials appears without the error text.
            firstTry = false;
            if (loginDialog == null || loginDialog.isCancelled()) {
                return false;
            }
            login = loginDialog.getAccountNumber();
            password = loginDialog.getPassword();
            elements = null;
            elements = LoginService.checkLogin(lab.getServerUrl(), password);
            if (elements != null && elements.size() > 0 && "accept".equalsIgnoreCase((String) elements.get(0))) {
                validated = true;
            }
        }
        
        return validated;
    }
    
    /**
     * Sends the login and password with the given status id to the server, asking
     * for the login until it is accepted or the user cancels
     */
    private boolean loginWithServer(String id) throws IOException {
        
        // Same flow as loginWithPasswordPrompt, but sends the status id, account number and
        // password, and the dialogs save the account number as the application login.
        Lab lab = order.getLab();
        
        String password = lab.getAccountPassword();
        lab.loadCredentials();
        
        String login = AppSettings.getSavedLogin();
        if (login == null) login = "";
        
        boolean validated = false;
        
        boolean passwordRemembered = lab.isRememberPassword();
        boolean firstTry = true;
        if (("".equals(password) && "".equals(login))
                || !passwordRemembered) {

            lab.setRememberPassword(true);
            if (showDialogs) {
                LoginDialog loginDialog = showLoginDialog(lab, login, null, true, true);
                if (loginDialog == null || loginDialog.isCancelled()) {
                    return false;
                }
                login = loginDialog.getAccountNumber();
                password = loginDialog.getPassword();
            }
            
            firstTry = false;
        }        
        
        ArrayList elements = null;
        
        // The id from the status answer ties the login to that request.
        elements = LoginService.requestLoginWithPassword(id, login, password);
        if (elements != null && elements.size() > 0 && "accept".equalsIgnoreCase((String) elements.get(0))) {
            validated = true;
        }
        
        if (validated) {
            return true;
        }
        
        // Without dialogs the stored credentials get one try.
        if (!showDialogs) return false;
        
        // Repeats until accepted, cancelled in the dialog or the order is cancelled.
        while (showDialogs && !cancelled && !validated) {
            LoginDialog loginDialog = showLoginDialog(lab, login, firstTry ? null : "<html><font color=red>Login incorrect. Please try again.", true, true);
            firstTry = false;
            if (loginDialog == null || loginDialog.isCancelled()) {
                return false;
            }
            login = loginDialog.getAccountNumber();
            password = loginDialog.getPassword();
            elements = null;
            elements = LoginService.requestLoginWithPassword(id, login, password);
            if (elements != null && elements.size() > 0 && "accept".equalsIgnoreCase((String) elements.get(0))) {
                validated = true;
            }
        }
        
        return validated;
    }
    
    /**
     * Show the login dialog to the user and store the entered login in the lab settings
     */
    protected LoginDialog showLoginDialog(Lab lab, String login, String errorMessage, boolean internet, boolean rememberOption) {
        // The dialog is parented to the progress dialog when it exists, otherwise to the owner
        // window.
        LoginDialog loginDialog = new LoginDialog(login, errorMessage,
                                    progressDialog != null ? (Window) progressDialog : owner, lab, lab.isRememberPassword(),
                                    true, rememberOption);
        try {
            // invokeAndWait runs the dialog on the event thread and blocks this thread until it
            // closes; a failure shows an error and returns null, which callers treat as a cancel.
            SwingUtilities.invokeAndWait(loginDialog);
        } catch (Exception e) {
            String message = "<html>There was a problem creating your order. " +
                    "<p>Please restart the application and try again.";
            DialogUtils.showMessage(ImageMain.instance, message,
                    "Could Not Create Order!", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
            return null;
        }
        if (!loginDialog.isCancelled()) {
            // The password is stored only when the user chose to remember it; otherwise an empty
            // password is saved, which makes the next order prompt again.
            lab.setAccountPassword(loginDialog.isRemembered() ? loginDialog.getPassword() : "");
            lab.setAccountNumber(loginDialog.getAccountNumber());
            lab.setRememberPassword(loginDialog.isRemembered());
            lab.save();
            // Only the account login flow stores the number as the application's saved login.
            if (internet) {
                AppSettings.setSavedLogin(loginDialog.getAccountNumber());
            }
            AppSettings.save();
        }
        return loginDialog;
    }
    
    /**
     * Does nothing
     */
    private void doNothing() {
    }
    
    /**
     * Closes the zip and file output streams
     */
    private void closeStreams() {
        // The zip streams are closed before the file streams, so each zip's central directory is
        // written into its file stream before that stream closes.
        try {
            for (Iterator it = zipStreams.iterator(); it.hasNext();) {
                ZipOutputStream zOut = (ZipOutputStream) it.next();
                zOut.flush();
                zOut.close();
            }
        } catch (IOException ioe) {
            System.err.println(" COULD NO CLOSE THE ZIP OUTPUT STREAM " + ioe);
        }
        try {
            for (Iterator it = fileStreams.iterator(); it.hasNext();) {
                OutputStream fOut = (OutputStream) it.next();
                fOut.flush();
                fOut.close();
            }
        } catch (IOException ioe) {
            System.err.println(" COULD NOT CLOSE THE FILE OUTPUT STREAM " + ioe);
        }
    }
    
    /**
     * Tells the user that the order is bigger than the lab's upload limit
     */
    private void showOrderTooBigMessage() {
        // The lab limit is converted to MB for the message, e.g. 2,048,000,000 / 1,024,000 = 2000
        // MB.
        long maxSize = mainApp.getCurrentLab().getMaxUploadSize() / 1024000;
        StringBuffer message = new StringBuffer();
        message.append("<html>You lab has placed a maximum upload restriction of ").append(maxSize).append("MB on <p>");
        message.append("all Internet orders. The order you are creating is bigger <p>");
        message.append("than ").append(maxSize).append("MB. If you wish to continue submitting this order <p>");
        message.append("through the internet you will need to seperate this order <p>");
        message.append("into multiple orders. To do this we recommend :");
        message.append("<ol>");
        message.append("<li>Go through your current order and write down image names, sizes<p>");
        message.append("and quantities, and then set the quantity to 0 in the current <p>");
        message.append("order until you believe that you have gotten the order down to <p>");
        message.append("under ").append(maxSize).append("MB.</li>");
        message.append("<li>Create a separate order by pressing the \"Add Order\" button <p>");
        message.append("at the top of the Invoicing panel.</li>");
        message.append("<li>Create Lab Order for each order, and select the upload option <p>");
        message.append("for submitting the order to the lab.</li>");
        message.append("</ol>");
        message.append("Sorry for any inconvenience.");
        
        String messageString = message.toString();
        // Falls back to the non-waiting message when the waiting one can't be shown.
        if (!DialogUtils.showMessageAndWait(ImageMain.instance, messageString, "Order too big", JOptionPane.WARNING_MESSAGE)) {
            DialogUtils.showMessage(ImageMain.instance, messageString, "Order too big", JOptionPane.WARNING_MESSAGE);
        }
    }
    
    /**
     * Replaces the image keys in the name and Image elements (and the matching
     * TemplateImageName elements) with the names of the images
     */
    protected void replaceImageReferences(Document orderDoc) {
        
        // Pairs by index: "name" elements are replaced only under "image-info" and "Image"
        // elements only under "ImageArea"; their text is an image key that becomes the image's
        // name, matching the zip entry names.
        String elementNames[] = new String[] {"name", "Image"};
        String parentElementNames[] = new String[] {"image-info", "ImageArea"};
        Element element = null;
        Element newElement = null;
        Node parentElement = null;
        NodeList elements = null;
        NodeList templateElements = null;
        String replacementName = null;
        int templateElementIndex = 0;
        for (int i = 0; i < elementNames.length; i++) {
            // The NodeList is live, but each replacement has the same tag and position, so its
            // length stays the same and index j+1 still reaches the next original element.
            elements = orderDoc.getDocumentElement().getElementsByTagName(elementNames[i]);
            if (elementNames[i].equals("Image")) {
                // TemplateImageName elements are taken from the whole document and matched to
                // Image elements by their running order.
                templateElements = orderDoc.getElementsByTagName("TemplateImageName");
            }
            for (int j = 0; j < elements.getLength(); j++) {
                element = (Element) elements.item(j);
                if (element.getParentNode().getNodeName().equals(parentElementNames[i])) {
                    // Elements without text are left as they are.
                    if (element != null && XmlUtils.getText(element) != null) {
                        // The key must be known to the project; the name found replaces the key
                        // text.
                        replacementName = order.getImageByKey(XmlUtils.getText(element)).getName();
                        newElement = XmlUtils.createElementNode(orderDoc, elementNames[i], replacementName);
                        parentElement = element.getParentNode();
                        // A new element replaces the old one instead of changing its text.
                        parentElement.replaceChild(newElement, element);

                        // The n-th replaced Image element rewrites the n-th TemplateImageName
                        // element with the same name.
                        if (elementNames[i].equals("Image")) {
                            Element value = (Element) templateElements.item(templateElementIndex);
                            if (value == null) {
                                value = (Element) templateElements.item(templateElementIndex);
                            }
                            Element newValue = XmlUtils.createElementNode(orderDoc,
                                    "TemplateImageName", replacementName);
                            parentElement = value.getParentNode();
                            parentElement.replaceChild(newValue, value);
                            templateElementIndex++;
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Writes a low-resolution JPEG of each ordered crop into the low_res_images
     * folder of the additional details folder
     */
    private void copyLowResImages() {
        
        // Low-res copies go to low_res_images inside the details folder, which writeOrderXml later
        // zips into every part.
        File dir = new File(getDetailsDir(), "low_res_images");
        dir.mkdirs();
        
        // Same selection as copyImages, so one JPEG is made per ordered crop of each ordered
        // image.
        ArrayList images = orderContents.getSelectedImagesWithCrops();
        
        // The bar gets a new maximum equal to the number of images, while it is advanced once per
        // written crop.
        if (progressDialog != null) {
            progressDialog.setStatus("Copying Low-Res Images");
            progressDialog.setMaximum(images.size());
        }
        
        int count = 0;
        for (Iterator it = images.iterator(); it.hasNext();) {            
            ImageItem image = (ImageItem) it.next();
            for (Iterator cropIterator = image.getCropMasks().iterator(); cropIterator.hasNext();) {
                CropMask cropMask = (CropMask) cropIterator.next();
                // Only crops that are part of this order are rendered.
                if (orderContents.hasCrop(image, cropMask)) {
                    BufferedImage cpy = image.renderLowRes(cropMask);
                    try {
                        // Files are named crop id, underscore, image name, at JPEG quality 0.9.
                        ImageScaler.writeJpeg(cpy, new File(dir, cropMask.getId() + "_" + image.getName()), 0.9f);
                        progressDialog.setProgress(++count);
                    } catch (IOException ioe) {
                        // A failed write only logs; that crop is missing from the low-res folder
                        // and the order continues.
                        ioe.printStackTrace();
                    }
                }
            }                        
        }
                
    }
    
    /**
     * Texts of the dialog asking whether to cancel the order when a high-res image
     * can't be located
     */
    private class LocateImageText implements ImportDialog.CancelDialogText {
        
        //return the same values as showOptionDialog to keep things simple
        public static final int YES_INDEX = JOptionPane.YES_OPTION;
        /**
         * JOptionPane.YES_OPTION is 0 and NO_OPTION is 1, which are the indexes of "Yes" and "No"
         * in getOptions.
         */
        public static final int NO_INDEX = JOptionPane.NO_OPTION;
        
        /**
         * Get and return the title of the dialog
         */
        public String getTitle() {
            // Shown by the import dialog when the user tries to stop looking for a missing image.
            return "Cancel Order?";
        }
        
        /**
         * Get and return the text of the dialog
         */
        public String getMessage() {
            // A Yes ends the whole order, not only the search for this image.
            return "Are you sure you want to cancel this order?";
        }
        
        /**
         * Get and return the names of the buttons
         */
        public String[] getOptions() {
            // Order matters: index 0 is "Yes" and index 1 is "No", matching YES_INDEX and
            // NO_INDEX.
            return new String[] { "Yes", "No" };
        }
        
        /**
         * Get and return the index of the default button
         */
        public int getDefaultOption() {
            // "No" is the default, so confirming the default keeps the order going.
            return NO_INDEX;
        }
        
        /**
         * Get and return the index of the cancel button
         */
        public int getCancelOption() {
            // The cancel option is also "No", so dismissing this question keeps the order going.
            return NO_INDEX;
        }
    } //END LOCATE IMAGE TEXT INNER CLASS    
    
    /**
     * Only accepts directories
     */
    public class MacFileFilter extends FileFilter {
        
        /**
         * Used on Mac, where the chooser allows files and folders, to show only folders.
         */
        public MacFileFilter() {
        }
        
        /**
         * Accepts directories only (not files)
         */
        public boolean accept(File f) {
            // Files are hidden; a file chosen anyway is replaced by its parent in
            // showCompletionDialog.
            if (f.isDirectory()) {
                return true;
            }
            return false;
        }
        
        /**
         * Returns the description
         */
        public String getDescription() {
            // Label shown in the chooser's filter list.
            return "Folders";
        }
    }
    
    /**
     * Listener told about created order parts and about the status of the order creation
     */
    public static interface OrderFileListener {
        /**
         * Status codes run upward from STATUS_STARTED = 1, e.g. STATUS_DATA_ERROR = 2 and
         * STATUS_LOGIN_FAILED = 7.
         */
        public static final int STATUS_STARTED = 1;
        /**
         * Sent when grouping fails or order.xml can't be written.
         */
        public static final int STATUS_DATA_ERROR = STATUS_STARTED + 1;
        /**
         * Value 3.
         */
        public static final int STATUS_COMPLETED = STATUS_STARTED + 2;
        /**
         * Value 4, sent when copying images failed or was cancelled during copying.
         */
        public static final int STATUS_COPY_FAILED = STATUS_STARTED + 3;
        /**
         * Value 5, sent when the order was cancelled before login.
         */
        public static final int STATUS_CANCELLED = STATUS_STARTED + 4;
        /**
         * Value 6, sent when the billing data could not be encrypted.
         */
        public static final int STATUS_PAYMENT_FAILED = STATUS_STARTED + 5;
        /**
         * Value 7, sent when the lab login failed or was cancelled.
         */
        public static final int STATUS_LOGIN_FAILED = STATUS_STARTED + 6;
        
        /**
         * Called when an order part file has been created
         */
        public void orderFileCreated(File partFile, OrderSettings settings);
        
        /**
         * Called with the status code when the order creation stops
         */
        public void orderStatusChanged(int statusCode, OrderSettings settings);
    }
    
} //END ORDER CREATOR CLASS

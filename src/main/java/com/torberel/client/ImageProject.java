/*
 * Models one image project kept in a directory: a project XML file, per-image data files, group
 * files, numbered order files and a lab catalog. It holds the images, groups, rankings, crop sets
 * and orders that other code reads and edits. Opening runs through loadProject into the file
 * constructor, which reads the root attributes, resolves the lab and loads images in one of three
 * ways chosen by format flag and file version. It then reads import instances, groups, album
 * templates, packages and orders, and may save and start a thread that queues missing images for
 * import. Images are indexed in imageList and imagesById and also held by the All Images,
 * Ungrouped and active ranking groups; orders are numbered from 1 and stored as orderN.xml, and
 * saves run on SaveImageProject threads that take turns through the saving flag and the project
 * monitor.
 */
package com.torberel.client;

import com.torberel.client.album.flush.TemplateFiles;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.AlbumImageGroup;
import com.torberel.client.group.TrashGroup;
import com.torberel.client.group.UngroupedGroup;
import com.torberel.client.group.RankingGroup;
import com.torberel.client.network.Computer;
import com.torberel.core.design.GroupSelection;
import com.torberel.core.file.FileLockManager;
import com.torberel.core.file.SimpleFileStore;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.ui.GroupComboBox;
import com.torberel.ui.WaitDialog;
import com.torberel.utils.AppSettings;
import com.torberel.utils.Lab;
import com.torberel.utils.OrderContext;
import com.torberel.utils.PriceList;
import com.torberel.utils.ProgressDialog2;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.Downloader;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.IconLoader;
import com.torberel.utils.CropMask;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageItem;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.order.OrderFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import layout.TableLayout;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Identity is the projectId: equals and hashCode both use it, so two instances opened from the
 * same project directory compare equal and collide in hash-based collections.
 */
public class ImageProject {

    private static String foliosFolderName = "folios";
    /**
     * Guarded by synchronizing on the list itself in addOrderListener, removeOrderListener and
     * notifyOrderListeners, so adding or removing a listener waits while a notification is running
     * on another thread.
     */
    private ArrayList orderListeners = new ArrayList();

    /**
     * Signals that opening must stop rather than fall back: a failed catalog download, declining
     * the lab-link prompt, choosing no lab, or a standalone install without the project's lab.
     * loadProject rethrows it instead of turning it into a null result, so callers can tell a
     * deliberate halt from a load error.
     */
    public class HaltOpenProjectException extends Exception {

        public HaltOpenProjectException() {
            super("Unable to open project");
        }
    }

    /**
     * The image-data element and its name, original-file and import-id children, plus the trash
     * attribute, make up one inline image entry; buildProjectTree writes them only for file
     * versions below 1.3 and loadImagesFromNodes reads them back.
     */
    private static final String TAG_IMAGE_DATA = "image-data";

    private static final String TAG_IMAGE_NAME = "image-name";

    private static final String TAG_IMAGE_ORIGINAL_FILE = "image-original-file";

    private static final String TAG_IMAGE_IMPORT_ID = "image-import-id";

    private static final String TAG_TRASH = "trash";

    /**
     * These two root elements hold orderCount and currentOrderIndex; readProjectAttributes parses
     * both with Integer.parseInt, so a project file missing either one fails to open.
     */
    private static final String TAG_NUMBER_OF_ORDERS = "number-of-orders";

    private static final String TAG_CURRENT_ORDER_NUMBER = "current-order-number";

    /**
     * Root-level element names of the project file; readAttribute looks each up on the root
     * element, and openProjectById compares the project-id text against the requested id.
     */
    public static final String TAG_PROJECT_NAME = "project-name";

    public static final String TAG_PROJECT_ID = "project-id";

    public static final String TAG_LAB_ID = "lab-id";

    public static final String TAG_CHECK_RESOLUTION = "check-resolution";

    public static final String TAG_PROJECT_FILE_VERSION = "project-file-version";

    /**
     * Stored as the text of String.valueOf(isPidcis()); on read only a case-insensitive "TRUE"
     * sets the flag, anything else leaves it false.
     */
    public static final String TAG_PIDCIS = "pidcis";

    /**
     * Set by checkLabMatch when the project is linked to a newly chosen lab; the file constructor
     * then schedules a save so the new lab id reaches the project file.
     */
    private boolean relinkedToLab = false;

    /**
     * When true the constructor loads images through loadLegacyImages and skips loading orders and
     * the automatic save; the constructor resets it to false before those checks.
     */
    private boolean usesNewFormat = false;

    /**
     * When set, loadGroups, loadLabInfo and downloadCatalog report their steps through it, and
     * downloadCatalog uses its window as the parent of the wait dialog.
     */
    private ProgressDialog2 loadProgress = null;

    /**
     * Version threshold for image storage: below 1.3 image entries live inline in the project
     * file; at 1.3 or above each image has its own XML file and the All Images group is saved to
     * its own group file.
     */
    public static final double VERSION_1_3 = 1.3;

    /**
     * New projects take this version; it is a mutable static, so changing it affects every project
     * created afterwards in the same run.
     */
    public static double defaultFileVersion = VERSION_1_3;

    public static final double VERSION_1_1 = 1.1;

    /**
     * Stays 1.0 when the project file has no version element or its text does not parse as a
     * double, which routes loading through the inline image entries.
     */
    private double fileVersion = 1.0;

    private String projectName = null;

    private String projectId = null;

    private boolean pidcis = false;

    /**
     * Created with this project once the attributes are read, or at the end of the new-project
     * constructor; getAvailableSizesFor reads and may rewrite the price list name kept in it.
     */
    private CompositeSettings prefs = null;

    private File projectDir = null;

    /**
     * Raised by checkLabMatch when a project is relinked; the constructor runs
     * updateCropServicePrefs once images are loaded and then clears it, so the rewrite happens
     * once per open.
     */
    private boolean needsCropPrefsUpdate = false;

    /**
     * True only while importImageQueued registers a new image, so the trash group listener
     * installed by loadGroups skips its project save during that step.
     */
    private boolean importingImage = false;

    /**
     * Maps each image's id to the image, or its name when the id is "-1"; addImage,
     * addImageWithFlag, loadLegacyImages and removeImage all choose the key the same way. Example:
     * an image named IMG_7.JPG with id "-1" is stored under "IMG_7.JPG".
     */
    private Hashtable imagesById = new Hashtable();

    /**
     * Holds each registered image in registration order, trashed ones included;
     * getImagesByTrashState filters it. Registering two images with the same key leaves two
     * entries here but one in imagesById.
     */
    private ArrayList imageList = new ArrayList();

    /**
     * Created lazily by several paths; startBackgroundLoading, reloadImages and
     * loadImagesFromNodes call prepare() after start(), while getImportQueue and importImageQueued
     * only call start(). stopImportQueue sets it back to null.
     */
    private ImportQueue importQueue = null;

    /**
     * Becomes true once an image created by importImageQueued reports pendingChanges; the OR keeps
     * it true after that.
     */
    public boolean imagesAdded = false;

    /**
     * Filled from import-instance elements by readImportInstances or by addImportInstance, and
     * written back in list order by buildProjectTree.
     */
    private ArrayList importInstances = new ArrayList();

    /**
     * The order new print items go to; loadOrders picks it from the list by currentOrderIndex, and
     * createNamedOrder, addOrder and setCurrentOrder replace it.
     */
    private LabOrder currentOrder = null;

    /**
     * Orders in number order: loadOrders appends order1 to orderN and new orders are appended with
     * the next number, so list position plus one equals the order number, which setCurrentOrder
     * and removeCropSetOrders rely on.
     */
    private ArrayList orders = new ArrayList();

    /**
     * Highest order number handed out so far; each created or added order increments it first and
     * uses the new value for its number and orderN.xml file name.
     */
    private int orderCount = 0;

    /**
     * One-based number of the current order, written to and read from current-order-number;
     * saveOrderDocument picks the target file by it.
     */
    private int currentOrderIndex = 0;

    /**
     * True while loadOrders constructs LabOrder objects; saveOrder checks it and returns without
     * writing, so nothing is rewritten while the order files are still being read.
     */
    private boolean loadingOrders = false;
    // groups

    private ArrayList groups = new ArrayList();

    /**
     * Crop sets known to the project; loadPackages clears and refills it from the lab's package
     * files, and getAvailableSizesFor adds the lab's crop-set print sizes to it.
     */
    private ArrayList cropSets = new ArrayList();

    /**
     * Cache of the LastAccessedGroup file's first line; once read or set it is not read from disk
     * again.
     */
    private String lastAccessedGroup = null;

    private ArrayList changeListeners = new ArrayList();

    /**
     * Ranking groups kept sorted with RankingGroup.RankedComparator; addImage puts each new image
     * into every ranking that reports itself active.
     */
    private ArrayList rankings = new ArrayList();

    /**
     * Created with the project, so trash listeners and purges work before loadGroups runs;
     * loadGroups adds the listener that saves the project when the trash changes.
     */
    private TrashGroup trashGroup = new TrashGroup(this);

    /**
     * An OrderedImageGroup created in loadGroups and returned by getAuxGroup; it stays null until
     * loadGroups has run.
     */
    private ImageGroup specialGroup = null;

    /**
     * A CompositeImagesGroup created in loadGroups; populateGroupComboBoxColored reads its images
     * when asked for the composite entry, so it must run after loadGroups.
     */
    private ImageGroup compositeGroup = null;

    /**
     * Built first in both constructors, before readProjectAttributes makes it the active group and
     * before any image is added to it.
     */
    private ImageGroup allImagesGroup = null;

    private ImageGroup activeGroup = null;

    /**
     * Receives each image passed to addImage or addImageWithFlag; refreshUngrouped calls
     * restoreAll on it whenever a regular group or ranking changes.
     */
    private UngroupedGroup ungroupedGroup = new UngroupedGroup(this);
    /**
     * Resolved by loadLabInfo and checkLabMatch when opening, or passed in for new projects;
     * loadPackages, buildProjectTree and updateCropServicePrefs dereference it.
     */
    private Lab lab = null;

    /**
     * the id of the lab this project is linked to
     */
    private String labId = null;

    /**
     * Project-level switch saved as check-resolution; isResolutionCheckEnabled also requires
     * AppSettings support.
     */
    public boolean checkResolution = true;

    /**
     * Static, so it is shared by every project in the process; loadProject overrides it for the
     * length of one open and restores it afterwards.
     */
    private static boolean mismatchWarningEnabled = true;

    /**
     * Raised by the SaveImageProject constructor and cleared at the end of its run;
     * saveProjectAsync and saveProjectFull wait on the project monitor while it is set.
     */
    private boolean saving = false;

    /**
     * Notified by fireChangeListeners after a group or ranking is added or a group is deleted.
     */
    public interface ImageGroupListChanged {

        public void onProjectChanged(ImageProject project);
    }

    /**
     * notifyOrderListeners calls onOrderChanged with the current order, not with the order that
     * was saved.
     */
    public interface OrderListener {
        public void onOrderAdded(LabOrder o);

        public void onOrderChanged(LabOrder o);
    }

    /**
     * Iterates changeListeners without locking, unlike the order listener list.
     */
    public void fireChangeListeners() {
        for (Iterator it = changeListeners.iterator(); it.hasNext(); ) {
            ((ImageGroupListChanged)it.next()).onProjectChanged(this);
        }
    }

    /**
     * Called by setCurrentOrder and by saveOrder before the order is written; listeners run while
     * the orderListeners lock is held.
     */
    public void notifyOrderListeners() {
        synchronized (orderListeners) {
            for (Iterator it = orderListeners.iterator(); it.hasNext(); ) {
                ((OrderListener)it.next()).onOrderChanged(currentOrder);
            }
        }
    }

    public void addOrderListener(OrderListener listener) {
        synchronized (orderListeners) {
            orderListeners.add(listener);
        }
    }

    public void removeOrderListener(OrderListener listener) {
        synchronized (orderListeners) {
            orderListeners.remove(listener);
        }
    }

    /**
     * pidcis is copied from ImageMain.cisMode after construction, so the order file and
     * project-name file written by the constructor are made before the flag is set.
     */
    public static ImageProject createNewProject(String name, Lab lab) throws Exception {
        ImageProject project = new ImageProject(name, lab);
        project.pidcis = ImageMain.cisMode;
        return project;
    }

    /**
     * The project root is the Projects folder under the server computer's data root;
     * createFilesOnServer decides whether the project-name file is written there.
     */
    public static ImageProject createNetworkProject(String name, Lab lab, Computer serverComputer, boolean createFilesOnServer) throws Exception {
        ImageProject project = new ImageProject(name, lab, serverComputer, createFilesOnServer);
        project.pidcis = ImageMain.cisMode;
        return project;
    }

    /**
     * For each entry in the project-names folder, looks for the directory of the same name under
     * the projects directory, parses its project file and compares project-id; the first match is
     * opened with the lab mismatch warning turned off. Files that fail to parse are logged and
     * skipped, and null is returned when the folder is empty or nothing matches. The progress
     * bar's maximum is the entry count and its value the current index.
     */
    public static ImageProject openProjectById(String projectId, JProgressBar progress, Frame parentDlg) throws Exception
            {
        File[] projectDirs = AppSettings.getProjectNamesFolder()
                .listFiles();
        if (projectDirs.length == 0)
            return null;
        boolean doLoading = progress != null;
        if (doLoading)
            progress.setMaximum(projectDirs.length);
        for (int i = 0; i < projectDirs.length; i++) {
            if (doLoading)
                progress.setValue(i);
            // The entry's name is reused as the directory name under the projects directory;
            // entries with no matching directory are skipped without parsing.
            File parentDir = new File(AppSettings.getProjectsDirectory(), projectDirs[i].getName());
            if (parentDir.exists()) {
                File file = AppSettings.getProjectFileFor(parentDir);
                Document doc = null;
                try {
                    doc = XmlUtils.parseXml(file);
                }
                catch (Exception ex) {
                    System.err.println("THERE WAS AN ERROR OPENING UP A PROJECT FILE " + ex);
                }
                if (doc != null) {
                    String id = readAttribute(doc, TAG_PROJECT_ID);
                    // An entry whose project file has no readable project-id yields null here and
                    // is passed over.
                    if (id != null && projectId.equals(id)) {
                        return openProjectWithOptions(parentDir, progress, false, parentDlg);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Opens with the lab mismatch warning enabled and not silent.
     */
    public static ImageProject openProject(File dir, JProgressBar progress, Frame progressParent) throws Exception {
        return openProjectWithOptions(dir, progress, true, progressParent);
    }

    public static ImageProject openProjectWithOptions(File dir, JProgressBar progress, boolean warnOnLabMismatch, Frame progressParent) throws Exception {
        return loadProject(dir, progress, warnOnLabMismatch, progressParent, false);
    }

    /**
     * Temporarily sets the static mismatch flag to warnOnLabMismatch for the constructor's
     * checkLabMatch, and the finally block restores the previous value whether the open succeeds,
     * halts or fails. A HaltOpenProjectException propagates; any other exception is logged and
     * turned into a null return.
     */
    public static ImageProject loadProject(File dir, JProgressBar progress, boolean warnOnLabMismatch, Frame progressParent, boolean silent) throws Exception {
        // override the lab mismatch warning setting while this project loads
        boolean prevWarningEnabled = mismatchWarningEnabled;
        // Example: with the flag true and warnOnLabMismatch false, a project made for another lab
        // opens without the mismatch dialog, and the flag is true again once this returns.
        mismatchWarningEnabled = warnOnLabMismatch;
        try {
            ImageProject project = new ImageProject(dir, progress, progressParent, silent);
            return project;
        }
        catch (HaltOpenProjectException e) {
            throw e;
        }
        catch (Exception e) {
            System.err.println(" error loading project " + e);
            e.printStackTrace();
            return null;
        }
        finally {
            mismatchWarningEnabled = prevWarningEnabled;
        }
    }

    /**
     * The order of steps matters: All Images must exist before readProjectAttributes makes it
     * active, the lab is resolved before images and packages load, and rankings are only read in
     * loadGroups after images are added, so addImage touches no ranking during the image load. A
     * missing project file, a bad order count or a failed order load throws out of here.
     */
    public ImageProject(File projectDir, JProgressBar progress, Frame progressParent, boolean silent) throws Exception {
        File projectFile = AppSettings.getProjectFileFor(projectDir);
        Document doc = XmlUtils.parseXml(projectFile);
        this.projectDir = projectDir;
        usesNewFormat = false;
                {
            allImagesGroup = new ImageGroup("All Images", this);
        }
        if (progress != null)
            progress.setStringPainted(true);
        // Also creates prefs and sets the active group, and a missing or non-numeric order count
        // throws NumberFormatException here.
        readProjectAttributes(doc);
        loadLabInfo();
        // Picks the image source: with usesNewFormat the per-image files load without groups; else
        // a version below 1.3, such as 1.1, reads the image-data entries from this document; else
        // the per-image XML files load with full registration.
        if (usesNewFormat) {
            loadLegacyImages();
        }

        else if (getFileVersion() < VERSION_1_3)
            loadImagesFromNodes(doc.getElementsByTagName(TAG_IMAGE_DATA), progress, progressParent, silent);

        else if (!usesNewFormat)
            loadImagesFromFiles(progress, progressParent);


        // Import instances are read from the same document after images, whatever image source was
        // used.
        readImportInstances(doc);
        // load groups from separate xml files
        loadGroups();

        // Runs after groups so template images already registered as project images can be flagged
        // composite.
        flushAlbumImages();
        // Packages need a lab id to match against, so a project whose lab could not be resolved
        // keeps no crop sets from packages.
        if (lab != null)
            loadPackages(silent);
        if (progress != null)
            progress.setString("Loading Order...");
        // Orders are read only after images and packages, and a failure in any order file aborts
        // the open.
        if (currentOrder == null && !usesNewFormat) {
            loadOrders();
        }
        // Saves asynchronously so the constructor returns while the relinked lab id or an
        // older-version project file is rewritten.
        if ((relinkedToLab || getFileVersion() < VERSION_1_3) && !usesNewFormat) {
            saveProjectAsync();
        }
        // Runs after images load because updateCropServicePrefs walks the All Images list.
        if (needsCropPrefsUpdate) {
            updateCropServicePrefs();
            needsCropPrefsUpdate = false;
        }
        // Background loading can show confirm and locate dialogs, so silent opens skip it
        // entirely.
        if (!silent)
            startBackgroundLoading();
    }

    /**
     * Local projects are created under the projects directory and always write their project-name
     * file.
     */
    private ImageProject(String name, Lab lab) throws Exception {
        this(name, lab, AppSettings.getProjectsDirectory(), true);
    }

    private ImageProject(String name, Lab lab, Computer serverComputer, boolean createFilesOnServer) throws Exception {
        this(name, lab, new File(AppSettings.getDataRoot(serverComputer), "Projects"), createFilesOnServer);
    }

    /**
     * Builds a new project: time-based id, default file version, lab and its packages, a directory
     * named from the current time under projectRoot and locked while it is created, then the
     * project-name file when requested, a first current order, the groups and the settings.
     */
    private ImageProject(String name, Lab lab, File projectRoot, boolean createFilesOnServer) throws Exception {
        {
            allImagesGroup = new ImageGroup("All Images", this);
        }
        projectName = name;
        // The id is the current millisecond count as text, so two projects created in the same
        // millisecond get the same id.
        projectId = String.valueOf(System.currentTimeMillis());
        // With the default of 1.3 new projects store each image in its own XML file rather than
        // inline.
        fileVersion = defaultFileVersion;
        setLab(lab);
        if (lab != null) {
            labId = lab.getLabId();
            // Only reached when a lab is given, since loadPackages compares each package against
            // the lab's id.
            loadPackages(false);
        }
        SimpleDateFormat s =
                new SimpleDateFormat("MMddyyyymmhhss");
        String dirTime = s.format(new Date());
        // A name made from the current time, formatted with a pattern whose smallest unit is
        // seconds, so projects created within the same second start from the same candidate name.
        projectDir = new File(projectRoot, dirTime);
        FileLockManager lock = null;
        boolean createdDir = false;
        try {
            // Keeps generating names until one does not exist and lock.lock() returns null for it. A
            // name taken within the same second is regenerated unchanged, so this spins until the
            // clock moves on. An IOException ends the loop and the last name is used anyway.
            while (projectDir.exists() || !createdDir) {
                // An existing directory forces a fresh name; a free name is tried with the lock
                // manager and accepted when lock() returns null.
                if (projectDir.exists()) {
                    dirTime = s.format(new Date());
                    projectDir = new File(projectRoot, dirTime);
                }
                else {
                    // Each attempt builds a new FileLockManager, so lock ends up holding the
                    // manager for the last name tried.
                    lock = new FileLockManager(new SimpleFileStore(), projectDir, projectRoot);
                    if (lock.lock() == null)
                        createdDir = true;
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // mkdirs runs after the lock step and before lock.unlock(), so unlock() is only reached once
        // the directory exists.
        projectDir.mkdirs();
        if (lock != null)
            lock.unlock();
        // The project-name file goes into the ProjectNameFiles folder beside the project directory
        // and records the name, directory name, lab id and file version.
        if (createFilesOnServer) {
            ProjectManager.writeProjectFile(name, dirTime, new File(projectRoot, "ProjectNameFiles"), labId, fileVersion);
        }
        // Creates Order1 as order1.xml and makes it current, since orderCount starts at 0.
        createOrder(true);
        // On a fresh directory the groups folder is empty, so this mainly builds the special and
        // composite groups, adds stored rankings and installs the trash and All Images listeners.
        loadGroups();


        // Settings are created last here, unlike the open path where readProjectAttributes creates
        // them before the lab is loaded.
        prefs = new CompositeSettings(this);
        if (needsCropPrefsUpdate) {
            updateCropServicePrefs();
            needsCropPrefsUpdate = false;
        }
    }

    /**
     * Parses each .XML file in the image data directory into an ImageItem and registers it through
     * addImage, so it joins All Images, Ungrouped and the import queue update. An I/O,
     * parser-configuration or SAX error in any file is logged and rethrown, which ends the whole
     * open.
     */
    private void loadImagesFromFiles(JProgressBar progress, Frame progressParent) throws Exception {
        FileFilter xmlFilter = FileUtils.extensionFilter(".XML");
        File imageDataDir = AppSettings.getImageDataDirFor(projectDir);
        File[] imageDataFiles = imageDataDir.listFiles(xmlFilter);
        int progressStep = 0;
        boolean doProgress = progress != null;
        if (doProgress) {
            progress.setMaximum(imageDataFiles.length);
            progress.setString("Loading Images...");
        }
        for (int i = 0; i < imageDataFiles.length; i++) {
            try {
                Document doc = XmlUtils.parseXml(imageDataFiles[i]);
                // The image is built from the document's root element.
                ImageItem image = new ImageItem(doc.getDocumentElement(), this);
                addImage(image);
                // Trashed images are registered first and then handed to the trash group, so they
                // pass through All Images and Ungrouped before purgeImage runs.
                if (image.isTrashed())
                    trashGroup.purgeImage(image);
                progressStep++;
                if (doProgress)
                    progress.setValue(progressStep);
            }
            catch (IOException e) {
                System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + imageDataFiles[i].getName());
                e.printStackTrace();
                // Rethrowing the original exception lets loadProject log it and return null.
                throw e;
            }
            catch (ParserConfigurationException e) {
                System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + imageDataFiles[i].getName());
                e.printStackTrace();
                throw e;
            }
            catch (SAXException e) {
                System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + imageDataFiles[i].getName());
                e.printStackTrace();
                throw e;
            }
        }

    }

    /**
     * Reads the same per-image files as loadImagesFromFiles but only fills imageList and
     * imagesById: no group membership, no import queue update, no ranking updates and no progress
     * reporting.
     */
    private void loadLegacyImages() throws Exception {
        FileFilter xmlFilter = FileUtils.extensionFilter(".XML");
        File imageDataDir = AppSettings.getImageDataDirFor(projectDir);
        File[] imageDataFiles = imageDataDir.listFiles(xmlFilter);
        int progressStep = 0;

        for (int i = 0; i < imageDataFiles.length; i++) {
            try {
                Document doc = XmlUtils.parseXml(imageDataFiles[i]);
                ImageItem image = new ImageItem(doc.getDocumentElement(), this);
                // Keyed the same way as addImage: by name when the id is "-1", otherwise by id.
                imageList.add(image); // just drop it in, no groups used
                if (image.getId()
                        .equals("-1"))
                    imagesById.put(image.getName(), image);
                else
                    imagesById.put(image.getId(), image);
                progressStep++;
            }
            catch (IOException e) {
                System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + imageDataFiles[i].getName());
                e.printStackTrace();
                throw e;
            }
            catch (ParserConfigurationException e) {
                System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + imageDataFiles[i].getName());
                e.printStackTrace();
                throw e;
            }
            catch (SAXException e) {
                System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: " + imageDataFiles[i].getName());
                e.printStackTrace();
                throw e;
            }
        }

    }

    /**
     * Rebuilds the crop sets from the packages directory: each file is parsed, its first lab-id
     * text compared with the current lab's id, and matching packages become CropSets added to the
     * project and to the lab's sizes. A corrupt package either gets deleted with the user's
     * consent or aborts the load; other exceptions, such as a package with no lab-id element,
     * propagate uncaught.
     */
    public void loadPackages(boolean silent) throws Exception {
        // Clearing first means a second call leaves no crop sets from a previous lab or package
        // set.
        clearCropSets();
        File packagesFolder = CropSet.getPackagesDir();
        File[] packages = packagesFolder.listFiles();
        for (int i = 0; i < packages.length; i++) {
            try {
                Document packDoc = XmlUtils.parseXml(packages[i]);
                // Only the first lab-id element of the package is read; its first child must be a
                // text node.
                String packLabId = packDoc.getElementsByTagName(TAG_LAB_ID)
                        .item(0)
                        .getFirstChild()
                        .getNodeValue();
                Lab lab = getLab();
                // getLab() is dereferenced here, so calling this without a lab set throws for the
                // first package.
                if (lab.getLabId()
                        .equals(packLabId)) {
                    CropSet pItem = CropSet.fromDocument(packDoc, lab);
                    // An equal crop set already listed is skipped, so the lab receives addSize at
                    // most once per distinct set.
                    if (!getCropSets().contains(pItem)) {
                        addCropSet(pItem);
                        lab.addSize(pItem);
                    }
                }
            }

            catch (SAXParseException e) {
                // package file is corrupt - ask the user whether to remove it
                e.printStackTrace();
                boolean delete = false;
                // A silent load never prompts and so never deletes; the parse error is rethrown
                // and the open fails.
                if (!silent) {
                    String msg = "<html>" + ImageMain.productName + " has detected a missing or corrupt package<br>"
                            + "that is associated with an order in this project. In order to open this project,<br>"
                            + "you must delete this package, which will remove all orders for this product. To do this,<br>"
                            + "please press the 'Delete Package' button below.";
                    String[] options = {"Cancel", "Delete Package"};
                    // The result is the index into options; closing the dialog returns -1, which
                    // is treated like Cancel.
                    int res = JOptionPane.showOptionDialog(ImageMain.instance, msg, "Remove Package?", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
                    if (res == 1) {
                        delete = true;
                    }
                }
                if (!delete) {
                    // The new exception keeps the public id, system id, line and column and
                    // carries the original as its cause and stack trace.
                    SAXParseException rethrow = new SAXParseException(e.toString(), e.getPublicId(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber(), e);
                    rethrow.setStackTrace(e.getStackTrace());
                    throw rethrow;
                }
                else {
                    // After deleting, the loop moves on to the next package, so one corrupt file
                    // does not stop the rest.
                    packages[i].delete();
                }
            }

        }
    }

    /**
     * Starts a worker thread that walks All Images: images with a local file are skipped, images
     * whose original still exists are queued for import, and the rest are offered to
     * locateMissingOriginals, whose relinked images are queued as well. The queue is created,
     * started and prepared on first need.
     */
    private void startBackgroundLoading() {
        // spawn off a check for unloaded images
        new Thread(new Runnable() {

            public void run() {
                ArrayList imagesMissingOriginals = new ArrayList();
                for (Iterator iter =
                        getAllImagesList().iterator(); iter.hasNext();) {
                    ImageItem image = (ImageItem) iter.next();
                    // A present local copy means the image needs no import, whatever the state of
                    // its original.
                    if (image.getLocalFile()
                            .exists()) {
                        continue;
                    }
                    if (!image.getOriginalFile()
                            .exists()) {
                        imagesMissingOriginals.add(image);
                    }
                    else {
                        // The queue field is shared with other threads and constructors; this path
                        // adds prepare() after start() when it creates it.
                        if (importQueue == null) {
                            importQueue = new ImportQueue(ImageProject.this);
                            importQueue.start();
                            importQueue.prepare();
                        }
                        importQueue.enqueue(image, image.getOriginalFile());
                    }
                }
                if (imagesMissingOriginals.size() != 0) {
                    // Passing null as parent makes locateMissingOriginals use the main window; a
                    // null or empty result queues nothing.
                    ArrayList relinkedImages = locateMissingOriginals(null, true, imagesMissingOriginals);
                    if (relinkedImages != null && relinkedImages.size() > 0) {
                        for (Iterator it = relinkedImages.iterator(); it.hasNext();) {
                            ImageItem item = (ImageItem) it.next();
                            if (importQueue == null) {
                                importQueue = new ImportQueue(ImageProject.this);
                                importQueue.start();
                                importQueue.prepare();
                            }
                            importQueue.enqueue(item, item.getOriginalFile());
                        }
                    }
                }

                if (importQueue != null) {
                    // When the queue reports it is not running, pause followed by resumeImport is
                    // issued.
                    if (!importQueue.isRunning()) {
                        importQueue.pause();
                        importQueue.resumeImport();
                    }
                }

            }

        })
                .start();
    }

    /**
     * Builds images from inline image-data entries: an image file found in the image folder by
     * name or by id is used directly; otherwise, unless silent, the recorded original or the same
     * name in a previously chosen folder is queued for import, or the user is asked to locate it.
     * The user's choice of cancelling the remaining images and the chosen folder carry over to
     * later entries. Each element ends with its recorded original path set, registration through
     * addImage and trash handling.
     */
    private void loadImagesFromNodes(NodeList imageNodes, JProgressBar progress, Frame progressParent, boolean silent) {
        int progressStep = 0;
        boolean doProgress = progress != null;
        if (doProgress) {
            progress.setMaximum(imageNodes.getLength());
            progress.setString("Loading Images...");
        }
        ImportDialog altLocateDlg = null;
        int altLocateResult = LocateImageText.OPTION_CONTINUE;
        File altFolder = null;
        ArrayList missingOriginals = new ArrayList();
        for (int i = 0; i < imageNodes.getLength(); i++) {
            try {
                Node node = imageNodes.item(i);
                if (node instanceof Element) {
                    Element imageElem = (Element) node;
                    String name = XmlUtils.getElementText(imageElem, TAG_IMAGE_NAME);
                    String id = XmlUtils.getElementText(imageElem, "image-id");
                    String path = XmlUtils.getElementText(imageElem, TAG_IMAGE_ORIGINAL_FILE);
                    boolean trash =
                            "true".equalsIgnoreCase(imageElem.getAttribute(TAG_TRASH));
                    String importStr =
                            XmlUtils.getElementText(imageElem, TAG_IMAGE_IMPORT_ID);
                    long importId;
                    // A missing import-id gives 0, text such as 42 gives 42, and non-numeric text
                    // throws NumberFormatException, which is not caught here and ends the open.
                    importId = importStr == null ? 0 : Long.parseLong(importStr);

                    ImageItem image = null;

                    // The image file named after the entry's name takes priority over one named
                    // after its id.
                    if (new File(AppSettings.getImageFolderFor(projectDir), name).exists()) {
                        image = new ImageItem(projectDir, name, importId, this);

                    }

                    else if (new File(AppSettings.getImageFolderFor(projectDir), id).exists()) {
                        // Matched by id, so the item is built with the XML node as well.
                        image = new ImageItem(projectDir, name, importId, node, this);
                    }
                    else if (!silent) {
                        // try the chosen alternate folder, then prompt the user to locate the original
                        File file = new File(path);
                        // Example: once the user picked folder D for an earlier image, a missing
                        // original C:\old\b.jpg is next tried as D\b.jpg.
                        if (!file.exists() && altFolder != null) {
                            file = new File(altFolder, file.getName());
                        }
                        BufferedImage thumb = null;
                        // After the user chooses to cancel the remaining images no thumbnail is
                        // loaded and no dialog is built for later entries.
                        if (altLocateResult != LocateImageText.OPTION_CANCEL_REMAINING) {
                            File thumbFile = new File(projectDir, "thumbs");
                            thumbFile = new File(thumbFile, name);
                            thumb = ImageScaler.loadImage(thumbFile);
                            altLocateDlg = new ImportDialog(progressParent,
                                    file, thumb, this.new LocateImageText());
                        }
                        // A reachable original is queued for import without asking the user.
                        if (file.exists()) {
                            image = new ImageItem(projectDir, name, importId, name, node, this);
                            if (importQueue == null) {
                                importQueue = new ImportQueue(this);
                                importQueue.start();
                                importQueue.prepare();
                            }
                            importQueue.enqueue(image, file);
                        }
                        else {
                            if (altLocateResult != LocateImageText.OPTION_CANCEL_REMAINING) {
                                System.err.println("MISSING FILE: " + path + "\n" + "CAN'T FIND ORIGINAL FILE TO ADD TO IMPORT QUEUE");
                                try {
                                    // invokeAndWait runs the dialog on the event thread and blocks
                                    // here until it closes; interruptions and dialog exceptions
                                    // are swallowed, leaving the previous result in place.
                                    SwingUtilities.invokeAndWait(altLocateDlg);
                                    int result = altLocateDlg.getResult();
                                    altLocateResult = result;
                                    if (altLocateDlg.getChosenFolder() != null)
                                        altFolder = altLocateDlg.getChosenFolder();
                                }
                                catch (InterruptedException e) {
                                }
                                catch (InvocationTargetException e) {
                                }
                                File altFile = altLocateDlg.getChosenFile();
                                // Only a Continue result with an existing chosen file queues the
                                // image; skip, cancel or no file puts it in missingOriginals
                                // instead.
                                if (altLocateResult == LocateImageText.OPTION_CONTINUE && altFile != null && altFile.exists()) {
                                    file = altFile;
                                    image = new ImageItem(projectDir, name, importId, name, node, this);
                                    if (importQueue == null) {
                                        importQueue = new ImportQueue(this);
                                        importQueue.start();
                                        importQueue.prepare();
                                    }
                                    importQueue.enqueue(image, file);
                                }
                                else {
                                    // The item is still created and registered so it stays in the
                                    // project without its original.
                                    image = new ImageItem(projectDir, name, importId, name, node, this);
                                    missingOriginals.add(image);
                                }
                            }
                            else {
                                image = new ImageItem(projectDir, name, importId, name, node, this);
                                missingOriginals.add(image);
                            }
                        }
                    }
                    // Reached for silent loads with no local image file: the entry is kept without
                    // queueing or prompting.
                    if (image == null)
                        image = new ImageItem(projectDir, name, importId, name, node, this);
                    // The original path from the XML is recorded, then refreshFile is called
                    // before the image is registered.
                    image.setOriginalFile(new File(path));
                    image.refreshFile();
                    addImage(image);
                    if (trash)
                        trashGroup.purgeImage(image);
                    progressStep++;
                    if (doProgress)
                        progress.setValue(progressStep);
                }
            }
            catch (IOException e) {
                // Only I/O errors are caught per entry; that entry is skipped and the loop
                // continues.
                e.printStackTrace();
            }
        }
        // When the queue reports it is not running, pause followed by resumeImport is issued, as
        // in the background loader.
        if (importQueue != null) {
            if (!importQueue.isRunning()) {
                importQueue.pause();
                importQueue.resumeImport();
            }
        }


    }

    /**
     * Loads the album templates for this project and marks each returned image composite; null
     * entries in the returned list are skipped.
     */
    private void flushAlbumImages() throws Exception {
        ArrayList templs = TemplateFiles.loadTemplates(this);
        for (int i = 0; i < templs.size(); i++) {
            ImageItem img = (ImageItem) templs.get(i);
            if (img != null)
                img.setComposite(true);
        }
    }

    /**
     * Asks once whether to search, then for each missing image tries its original path, then the
     * same file name in the last folder the user chose, and otherwise shows the locate dialog.
     * Returns the images whose original was reset, for the caller to queue; null means the list
     * was null or empty or the user did not answer Yes.
     */
    public ArrayList locateMissingOriginals(Window parent, boolean useQueue, ArrayList missingImages) {
        if (missingImages == null || missingImages.isEmpty())
            return null;
        if (parent == null)
            parent = ImageMain.instance;
        int answer =
                JOptionPane.showConfirmDialog(parent, "This project still contains one or more\n"
                        + "images who's originals cannot be found.\n" + "Would you like to look for these\n"
                        + "originals now?");
        if (answer != JOptionPane.YES_OPTION) {
            return null;
        }
        File file;
        ImportDialog dlg;
        File altFolder = null;
        ArrayList successfulImports = new ArrayList();
        for (Iterator iterator = missingImages.iterator(); iterator.hasNext();) {
            ImageItem image = (ImageItem) iterator.next();
            file = image.getOriginalFile();
            // Example: after choosing folder /new for a.jpg, the next image recorded as /old/b.jpg
            // is tried as /new/b.jpg before any dialog appears.
            if (!file.exists() && altFolder != null) {
                file = new File(altFolder, file.getName());



            }
            // A null original path also leads to the dialog instead of a direct relink.
            if (file == null || !file.exists()) {
                dlg = new ImportDialog(parent, file, image, this.new LocateImageText(), false);
                dlg.showOver(parent);


                int sel = dlg.getResult();
                // Cancel remaining returns only the images relinked so far; the rest stay
                // unresolved.
                if (sel == LocateImageText.OPTION_CANCEL_REMAINING) {
                    return successfulImports;
                }
                if (dlg.getChosenFolder() != null)
                    altFolder = dlg.getChosenFolder();
                File altFile = dlg.getChosenFile();
                // Choosing nothing, or a file that does not exist, skips the image without adding
                // it to the result.
                if (altFile != null && altFile.exists()) {
                    image.setOriginalFile(altFile);
                    image.refreshFile();
                    successfulImports.add(image);
                }
            }
            else {

                // A file found directly is relinked without any dialog.
                successfulImports.add(image);
                image.setOriginalFile(file);
                image.refreshFile();
            }
        }

        return successfulImports;
    }

    /**
     * Supplies the title, message and button labels for the locate dialog's cancel prompt; the
     * option constants are indexes into getOptions.
     */
    private class LocateImageText implements ImportDialog.CancelDialogText {

        /**
         * These values must match the order of the labels returned by getOptions: continue, skip
         * this image, cancel the rest.
         */
        public static final int OPTION_CONTINUE = 0;

        public static final int OPTION_SKIP_IMAGE = 1;

        public static final int OPTION_CANCEL_REMAINING = 2;

        public String getTitle() {
            return "Cancel Import?";
        }

        public String getMessage() {
            return "Are you sure you want to cancel?\n"
                    + "Not loading one or more images could cause problems when running\n"
                    + "the program. You will be able to use the images to a very limited\n"
                    + "degree (for grouping and viewing of thumbnailed images), but\n"
                    + "anything beyond will either not function correctly, or will have\n"
                    + "the image represented by a replacement.";
        }

        public String[] getOptions() {
            return new String[]{"Continue without skipping", "Don't load current image", "Cancel remaining images"};
        }

        public int getDefaultOption() {
            return OPTION_CONTINUE;
        }

        /**
         * The cancel action maps to OPTION_CONTINUE, so dismissing the prompt keeps loading.
         */
        public int getCancelOption() {
            return OPTION_CONTINUE;
        }
    }

    /**
     * Reads the root elements into fields. Failed reads give null through readAttribute, so name,
     * id or lab id can end up null; the version and pidcis fields keep their defaults when absent
     * or unparseable, but the two order counts throw when missing or non-numeric.
     */
    private void readProjectAttributes(Document doc) {
        projectName = readAttribute(doc, TAG_PROJECT_NAME);
        projectId = readAttribute(doc, TAG_PROJECT_ID);
        labId = readAttribute(doc, TAG_LAB_ID);
        String fileVersionStr = readAttribute(doc, TAG_PROJECT_FILE_VERSION);
        // An empty or non-numeric version string keeps fileVersion at 1.0; the parse error is only
        // logged.
        if (fileVersionStr != null && !"".equals(fileVersionStr)) {
            try {
                fileVersion = Double.parseDouble(fileVersionStr);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        String pidcisStr = readAttribute(doc, TAG_PIDCIS);
        if (pidcisStr != null && pidcisStr.equalsIgnoreCase("TRUE")) {
            pidcis = true;
        }
        // Integer.parseInt on a null or non-numeric value throws NumberFormatException, which
        // aborts the open.
        orderCount = Integer.parseInt(readAttribute(doc, TAG_NUMBER_OF_ORDERS));
        currentOrderIndex = Integer.parseInt(readAttribute(doc, TAG_CURRENT_ORDER_NUMBER));
        String checkResolutionStr = readAttribute(doc, TAG_CHECK_RESOLUTION);
        // Boolean.valueOf gives true only for "true" in any case, so "yes" turns the check off; an
        // absent or empty value keeps the default true.
        if (checkResolutionStr != null && !"".equals(checkResolutionStr))
            checkResolution = Boolean.valueOf(checkResolutionStr)
                    .booleanValue();
        // The active group is set to All Images here, which is why both constructors build that
        // group first.
        prefs = new CompositeSettings(this);
        setActiveGroup(getAllImagesGroup());
    }

    /**
     * Both the project flag and AppSettings support must be on for a true result.
     */
    public boolean isResolutionCheckEnabled() {
        if (checkResolution == true && AppSettings.isResolutionCheckSupported())
            return true;
        return false;
    }

    /**
     * Swallows any exception from the lookup and returns null, so callers must treat null as a
     * missing or unreadable element.
     */
    private static String readAttribute(Document doc, String key) {
        String value = null;
        try {
            value = XmlUtils.getRootElementText(doc, key);
        }
        catch (Exception e) {
            System.err.println(" THERE WAS AN ERROR OPENING THE ATTRS OF THE PROJECT IN IMAGEPROJECT.java " + e);
        }
        return value;
    }

    /**
     * A missing id is replaced by the current millisecond count and a save is scheduled so the new
     * id is persisted.
     */
    public String getProjectId() {
        if (projectId == null) {
            projectId = String.valueOf(System.currentTimeMillis());

            // The save thread itself calls getProjectId through buildProjectTree; scheduling a
            // save from there would wait on the saving flag that only this same thread clears, so
            // it would block forever.
            if (!(Thread.currentThread() instanceof SaveImageProject))
                saveProjectAsync();
        }
        return projectId;
    }

    public File getProjectDir() {
        return projectDir;
    }

    /**
     * Created on demand with mkdir, which makes only the last level, so the project directory must
     * already exist.
     */
    public File getTemplatesDir() {
        File dir = new File(projectDir, "templates");
        if (!dir.exists())
            dir.mkdir();
        return dir;
    }

    public File getLayoutsDir() {
        File dir = new File(projectDir, "layouts");
        if (!dir.exists())
            dir.mkdir();
        return dir;
    }

    /**
     * May create the layouts directory first; listFiles returns null when the directory cannot be
     * read.
     */
    public File[] listLayoutFiles() {
        File dir = getLayoutsDir();
        File[] files = dir.listFiles();
        return files;

    }

    public double getFileVersion() {
        return fileVersion;
    }

    public boolean isPidcis() {
        return pidcis;
    }

    public void setProjectName(String name) {
        projectName = name;
    }

    public String getProjectName() {
        return projectName;
    }

    public String toString() {
        return projectName;
    }

    /**
     * Registers an image in imageList and imagesById, adds it to All Images and Ungrouped, tells
     * the import queue to update, and adds it to each active ranking, saving that ranking's file.
     */
    public void addImage(ImageItem image) {
        imageList.add(image);
        // The key rule matches removeImage, so an image added under its name is removed under its
        // name.
        if (image.getId()
                .equals("-1")) {
            imagesById.put(image.getName(), image);
        }
        else {
            imagesById.put(image.getId(), image);
        }
        getAllImagesGroup().addImage(image);
        // add to the ungrouped group
        ungroupedGroup.addImage(image);

        // getImportQueue creates and starts a queue if none exists yet, so adding an image can
        // start the import thread.
        getImportQueue().fireUpdate();
        RankingGroup ranking;
        // Rankings loaded from disk are empty until loadGroups, so images added earlier in the
        // open are not placed in any ranking here.
        for (Iterator it = rankings.iterator(); it.hasNext();) {
            ranking = (RankingGroup) it.next();
            if (ranking.isActive()) {
                ranking.addImage(image);
                saveGroupFile(ranking);
            }
        }
    }

    /**
     * Same registration as addImage, but the read-only flag is passed to All Images, Ungrouped and
     * the active rankings.
     */
    public void addImageWithFlag(ImageItem image, boolean readOnly) {
        imageList.add(image);
        if (image.getId()
                .equals("-1")) {
            imagesById.put(image.getName(), image);
        }
        else {
            imagesById.put(image.getId(), image);
        }
        getAllImagesGroup().addImage(image, readOnly);
        // add to the ungrouped group
        ungroupedGroup.addImage(image, readOnly);

        getImportQueue().fireUpdate();
        RankingGroup ranking;
        for (Iterator it = rankings.iterator(); it.hasNext();) {
            ranking = (RankingGroup) it.next();
            if (ranking.isActive()) {
                ranking.addImage(image, readOnly);
                saveGroupFile(ranking);
            }
        }
    }

    /**
     * Removes the image from the list and the id map under the project monitor, the same monitor
     * used by the save thread and buildProjectDocument; group membership is left unchanged.
     */
    public void removeImage(ImageItem img) {
        synchronized (this) {
            imageList.remove(img);
            // The key is chosen as in addImage: name when the id is "-1", otherwise the id.
            imagesById.remove(img.getId().equals("-1") ? img.getName() : img.getId());
        }
    }

    /**
     * The project name of the image is the original's file name.
     */
    public void importImage(File originalFile, long importId) throws IOException
            , OutOfMemoryError {
        importImageNamed(originalFile, originalFile.getName(), importId);
    }

    public ImageItem importImageNamed(File originalFile, String newName, long importId) throws IOException, OutOfMemoryError {
        return importImageQueued(originalFile, newName, importId, false);
    }

    /**
     * Creates the image from the original file, queues it for import, first when priority is set,
     * and registers it with readOnly false. Out-of-memory errors are rethrown as new
     * OutOfMemoryError instances, and a NullPointerException during creation or queueing is
     * reported the same way.
     */
    public ImageItem importImageQueued(File originalFile, String newName, long importId, boolean priority) throws IOException, OutOfMemoryError {
        ImageItem image = null;
        try {
            image = new ImageItem(projectDir, newName, originalFile, importId, this);
            // The OR keeps imagesAdded true once any imported image had pending changes.
            imagesAdded = imagesAdded || image.pendingChanges;
            if (importQueue == null) {
                importQueue = new ImportQueue(this);
                importQueue.start();
            }
            // Priority images jump ahead of the queue; others wait behind earlier imports.
            if (priority) {
                importQueue.enqueueFirst(image, originalFile);
            }
            else {
                importQueue.enqueue(image, originalFile);
            }
        }

        catch (OutOfMemoryError e) {
            // Only the message is kept; the new error does not carry the original as its cause.
            System.err.println(" OUT OF MEMORY IMPORTING IMAGE IN IMAGE PROJECT " + e);
            throw new OutOfMemoryError(e.toString());
        }

        catch (NullPointerException e) {
            // The NullPointerException is converted to OutOfMemoryError so callers handle both the
            // same way.
            System.err.println(" OUT OF MEMEORY Resulting in images being null " + e);
            e.printStackTrace();
            throw new OutOfMemoryError(e.toString());

        }

        // The flag brackets registration so the trash listener does not save the project for this
        // addition.
        importingImage = true;
        addImageWithFlag(image, false);
        importingImage = false;
        return image;
    }

    /**
     * True only when a queue exists and reports status 0 for the image; without a queue the answer
     * is false.
     */
    public boolean isImageQueued(ImageItem image) {
        if (importQueue != null) {
            return importQueue.queueStatusOf(image) == 0;
        }
        return false;
    }

    public void pauseImportQueue() {
        if (importQueue != null) {
            importQueue.pause();
        }
    }

    /**
     * After shutdown the field is cleared, so the next import or getImportQueue call creates and
     * starts a new queue.
     */
    public void stopImportQueue() {
        if (importQueue != null) {
            importQueue.shutdown();
            importQueue = null;

        }
    }

    /**
     * With no queue yet the listener is dropped, not kept for a queue created later.
     */
    public void setImportListener(ImportListener importListener) {
        if (importQueue != null) {
            importQueue.setImportListener(importListener);
        }
    }

    /**
     * Creates and starts the queue on first use without calling prepare, unlike the background
     * loaders.
     */
    public ImportQueue getImportQueue() {
        if (importQueue == null) {
            importQueue = new ImportQueue(this);
            importQueue.start();
        }
        return importQueue;
    }

    /**
     * Sorts the list by the application's sort field and order, then walks it backward so removals
     * keep indexes valid. Example: when the Ungrouped group reports read-only, every entry stays,
     * is removed from Ungrouped and All Images, and is re-added there in sorted order before both
     * groups are sorted again.
     */
    public void sortAndFilterImages(ArrayList images) {
        ImageGroup.CompareImages cmp =
                new ImageGroup.CompareImages(AppSettings.getSortField(), AppSettings.getSortOrder());
        Collections.sort(images, cmp);
        ImageItem image = null;
        // drop images the ungrouped group doesn't hold as read-only, re-add the rest
        for (int i = images.size() - 1; i >= 0; i--) {
            // When Ungrouped is not read-only, a non-null entry is removed from the list here and
            // not re-added below.
            image = (ImageItem) images.get(i);
            if (image != null && !ungroupedGroup.isReadOnly()) {
                images.remove(i);
            }
            else {
                ungroupedGroup.removeImage(image, false);
                getAllImagesGroup().removeImage(image, false);
            }
        }
        // Re-adding in list order with read-only false, then sorting both groups with the same
        // settings.
        for (int i = 0; i < images.size(); i++) {
            ungroupedGroup.addImage((ImageItem) images.get(i), false);
            getAllImagesGroup().addImage((ImageItem) images.get(i), false);
        }

        getAllImagesGroup().sortImages(AppSettings.getSortField(), AppSettings.getSortOrder());
        ungroupedGroup.sortImages(AppSettings.getSortField(), AppSettings.getSortOrder());
    }

    /**
     * Re-imports the given images on a worker thread: existing originals are queued straight away
     * and the missing ones go through locateMissingOriginals. Unlike startBackgroundLoading,
     * images that already have a local file are queued as well.
     */
    public void reloadImages(final ArrayList images) {
        new Thread(new Runnable() {

            public void run() {
                ArrayList imagesMissingOriginals = new ArrayList();
                for (Iterator iter =
                        images.iterator(); iter.hasNext();) {
                    ImageItem image = (ImageItem) iter.next();

                    // Each image's original file must be non-null, since exists() is called on it
                    // directly.
                    if (image.getOriginalFile()
                            .exists() == false) {
                        imagesMissingOriginals.add(image);
                    }
                    else {
                        if (importQueue == null) {
                            importQueue = new ImportQueue(ImageProject.this);
                            importQueue.start();
                            importQueue.prepare();
                        }
                        importQueue.enqueue(image, image.getOriginalFile());
                    }
                }
                if (imagesMissingOriginals.size() != 0) {
                    ArrayList relinkedImages = locateMissingOriginals(null, true, imagesMissingOriginals);
                    if (relinkedImages != null && relinkedImages.size() > 0) {
                        for (Iterator it = relinkedImages.iterator(); it.hasNext();) {
                            ImageItem item = (ImageItem) it.next();
                            if (importQueue == null) {
                                importQueue = new ImportQueue(ImageProject.this);
                                importQueue.start();
                                importQueue.prepare();
                            }
                            importQueue.enqueue(item, item.getOriginalFile());
                        }
                    }
                }
                if (importQueue != null) {
                    if (!importQueue.isRunning()) {
                        importQueue.pause();
                        importQueue.resumeImport();
                    }
                }

            }

        })
                .start();
    }

    public CompositeSettings getPrefs() {
        return prefs;
    }

    /**
     * Hashtable.keySet returns a view backed by the table, so later additions and removals show
     * through it.
     */
    public Set getImageKeys() {
        return imagesById.keySet();
    }

    /**
     * Returns the image stored under an id, or under a name for images whose id is "-1".
     */
    public ImageItem getImageByKey(String key) {
        ImageItem image = null;
        // The null guard is needed because Hashtable.get throws NullPointerException for a null
        // key.
        if (key != null) {
            image = (ImageItem) imagesById.get(key);
        }
        return image;
    }

    public void addImportInstance(ImportInstance inst) {
        importInstances.add(inst);
    }

    /**
     * Returns the project's own list; changes made by callers are written out on the next save.
     */
    public ArrayList getImportInstances() {
        return importInstances;
    }

    /**
     * getElementsByTagName searches the whole document at any depth, so import-instance elements
     * nested anywhere are read; entries are appended to any already present.
     */
    public void readImportInstances(Document doc) {
        NodeList children = doc.getElementsByTagName("import-instance");
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element) {
                Element e = (Element) node;
                importInstances.add(new ImportInstance(e));
            }
        }
    }

    /**
     * Reads order1.xml through orderN.xml for N = orderCount; any failure wraps the message in a
     * new exception and aborts the open. Warnings from the orders are shown in one dialog, then
     * the current order is picked by currentOrderIndex. Example: count 3 and index 2 read three
     * files and make the second one current.
     */
    private void loadOrders() throws Exception {
        loadingOrders = true;
        List removed = new ArrayList();
        // Order numbers run from 1 to orderCount inclusive, matching the orderN.xml names written
        // by getOrderFile.
        for (int i = 1; i <= orderCount; i++) {
            try {
                LabOrder order = new LabOrder(getOrderFile(i), this);
                orders.add(order);
                removed.addAll(order.getWarnings());
            }
            catch (Exception e) {
                System.err.println(" THERE WAS AN ERROR LOADING THE ORDER FILE " + e);
                e.printStackTrace();
                // Only the message text of the cause is kept in the exception that is thrown.
                String msg = "There was an error loading your order: \n" + e.getMessage();
                Exception ne = new Exception(msg);
                e.printStackTrace();
                throw ne;
            }
        }
        loadingOrders = false;

        // Warnings from all orders are collected first so the user sees them in one dialog rather
        // than one per order.
        if (removed.size() > 0) {
            // display list of orders removed from project
            StringBuffer sb = new StringBuffer();
            sb.append("<html>One or more orders in your project could not be loaded properly<br>");
            sb.append("and had to be removed from your project. A possible cause of this is<br>");
            sb.append("that the size you ordered is no longer available through your lab.<br>");
            sb.append("The affected orders are:<br><br>");
            for (Iterator iter = removed.iterator(); iter.hasNext();) {
                sb.append(iter.next());
                sb.append("<br>");
            }
            double[][] size =
                    {{TableLayout.FILL}, {-2.0, TableLayout.FILL}};
            JPanel panel = new JPanel(new TableLayout(size));
            panel.add(new JLabel(sb.toString()), "0,0");
            JScrollPane scroller = new JScrollPane(panel);
            // Width follows the scroller's preferred width while the height is fixed at 125
            // pixels, so a long list scrolls.
            scroller.setPreferredSize(new Dimension(scroller.getPreferredSize().width, 125));
            scroller.setBorder(BorderFactory.createEmptyBorder());
            JOptionPane.showMessageDialog(ImageMain.instance, scroller, "Orders Removed", JOptionPane.WARNING_MESSAGE);
        }

        // currentOrderIndex is one-based, so index 1 selects the first loaded order; with no
        // orders a fresh current order is created.
        if (orders.size() > 0)
            currentOrder = (LabOrder) orders.get(currentOrderIndex - 1);
        else {
            currentOrderIndex -= 1;
            createOrder(true);
        }
    }

    /**
     * Names the new order after the next number: with orderCount 2 the order is called Order3 and
     * stored as order3.xml.
     */
    public void createOrder(boolean setAsCurrentOrder) {
        String orderName = "Order" + String.valueOf(orderCount + 1);
        createNamedOrder(orderName, setAsCurrentOrder);
    }

    /**
     * Numbers the order with the incremented count, optionally makes it current, builds its
     * document and writes it to orderN.xml, then appends it to the list so list position keeps
     * matching the number.
     */
    public void createNamedOrder(String orderName, boolean setAsCurrentOrder) {
        orderCount++;
        LabOrder order = new LabOrder(orderCount, orderName, this);
        if (setAsCurrentOrder) {
            currentOrderIndex = orderCount;
            currentOrder = order;
        }
        // inform the user if the order document can't be built
        Document doc = null;
        try {
            doc = order.buildOrderDocument(this);
        }
        catch (Exception e1) {
            JOptionPane.showMessageDialog(null, "<html>There was an error saving the newly created order. <p>" + "Please report this following error to Acme Imaging ASAP: <p><p>" + e1);
        }
        // The file is written before the order joins the list.
        writeDocument(doc, getOrderFile(orderCount));
        orders.add(order);

    }

    /**
     * Gives the supplied order the next number, writes it to that number's file through
     * saveOrderDocument, appends it to the list and returns the file; order listeners are not
     * notified.
     */
    public File addOrder(LabOrder order, boolean makeActive) {
        Document doc = null;
        File file = null;
        orderCount++;
        if (makeActive) {
            currentOrderIndex = orderCount;
            currentOrder = order;
            try {
                doc = currentOrder.buildOrderDocument(this);
            }
            catch (Exception e1) {
                JOptionPane.showMessageDialog(null, "<html>There was an error saving the newly created order. <p>" + "Please report this following error to Acme Imaging ASAP: <p><p>" + e1);
            }
            file = saveOrderDocument(doc);
            orders.add(currentOrder);
        }
        else {
            // saveOrderDocument writes to the file for currentOrderIndex, so the index is pointed
            // at the new number for the write and restored afterwards. Example: count 2 and
            // current 1, adding an inactive order writes order3.xml and leaves current at 1.
            int previousOrderIndex = currentOrderIndex;
            currentOrderIndex = orderCount;
            try {
                doc = order.buildOrderDocument(this);
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
            file = saveOrderDocument(doc);
            orders.add(order);
            currentOrderIndex = previousOrderIndex;
        }
        return file;
    }

    public LabOrder getCurrentOrder() {
        return currentOrder;
    }

    /**
     * Loads the orders first when none is current, then returns the first order whose name matches
     * ignoring case, or null.
     */
    public LabOrder findOrderByName(String orderName) throws Exception {
        if (orderName == null)
            return null;
        // With no current order the orders have not been read yet, so they are loaded before the
        // search.
        if (currentOrder == null) {
            loadOrders();
        }
        if (orders == null)
            return null;
        for (Iterator i = orders.iterator(); i.hasNext();) {
            LabOrder order = (LabOrder) i.next();
            if (order.getOrderName()
                    .equalsIgnoreCase(orderName))
                return order;
        }
        return null;
    }

    /**
     * Accepts only a LabOrder; anything else returns false and leaves the current order unchanged.
     * Listeners are notified while the orders list is locked.
     */
    public boolean setCurrentOrder(Object o) {
        synchronized (orders) {
            if (o instanceof LabOrder) {
                currentOrder = (LabOrder) o;
                // indexOf returns -1 for an order not in the list, which leaves the index at 0.
                currentOrderIndex = orders.indexOf(currentOrder) + 1;
                notifyOrderListeners();
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the order to its own numbered file; during loadOrders the call returns without
     * writing, and write errors are logged.
     */
    public void saveOrder(LabOrder order) {
        if (loadingOrders)
            return;
        // Listeners hear about the change before the file is written, and receive the current
        // order rather than the one being saved.
        notifyOrderListeners();
        try {
            Document doc = order.buildOrderDocument(this);
            File file = getOrderFile(order.getOrderNumber());
            writeDocument(doc, file);
        }
        catch (Exception e1) {
            System.out.println("ERROR SAVING ORDER " + e1);
            e1.printStackTrace();
        }

    }

    /**
     * Order files sit directly in the project directory as order plus the number plus .xml; the
     * parent directory is created when the file does not exist yet.
     */
    public File getOrderFile(int orderNumber) {
        File file = new File(projectDir, "order" + String.valueOf(orderNumber) + ".xml");
        if (!file.exists())
            file.getParentFile()
                    .mkdirs();
        return file;
    }

    /**
     * Writes to the file for currentOrderIndex, so callers must point the index at the right order
     * first, as addOrder does.
     */
    public File saveOrderDocument(Document doc) {
        File file = getOrderFile(currentOrderIndex);
        writeDocument(doc, file);
        return file;
    }

    /**
     * Serialized on the project monitor, so order writes do not overlap each other or a running
     * project save. The document must be a crimson XmlDocument: any other kind throws
     * ClassCastException, which is not caught here.
     */
    public synchronized void writeDocument(Document doc, File file) {
        FileOutputStream stream;
        try {
            stream = new FileOutputStream(file);
            ((XmlDocument) doc).write(stream);
            stream.flush();
            stream.close();
        }
        catch (IOException e) {
            System.err.println("COULD NOT SAVE THE ORDER FILE BECAUSE " + e);
            e.printStackTrace();
        }

    }

    public int getCurrentOrderNumber() {
        return currentOrderIndex;
    }

    public int getOrderCount() {
        return orderCount;
    }

    /**
     * Maps each order to the quantities it holds for this image and crop; orders with an empty
     * quantity list are left out, so an empty map means no order uses the crop.
     */
    public HashMap findOrdersWithImage(ImageItem img, CropMask mask) {
        HashMap orderItems = new HashMap();
        for (Iterator iter =
                orders.iterator(); iter.hasNext();) {
            LabOrder order = (LabOrder) iter.next();
            ArrayList qtys = order.getQuantitiesForCrop(img, mask);
            if (qtys.size() > 0) orderItems.put(order, qtys);
        }
        return orderItems;
    }

    /**
     * Removes the crop from each order and rewrites only the orders that changed.
     */
    public void removeCropSetOrders(ImageItem img, CropMask mask) {
        // The file number comes from the order's place in the list, starting at 1, not from the
        // order itself.
        int orderNumber = 1;
        for (Iterator iter =
                orders.iterator(); iter.hasNext();) {
            LabOrder order = (LabOrder) iter.next();
            boolean modified = order.removeCrop(img, mask);
            if (modified) {
                try {
                    writeDocument(order.buildOrderDocument(this), getOrderFile(orderNumber));
                }
                catch (Exception e) {
                    System.err.println(" COULD NOT SAVE ORDER FILE WHEN REMOVING ALL CROP SET ORDERS BECAUSE " + e);
                }
            }
            orderNumber++;
        }
    }

    public ArrayList getOrders() {
        return orders;
    }

    public ImageGroup getTrashGroup() {
        return trashGroup;
    }

    public ImageGroup getAllImagesGroup() {
        return allImagesGroup;
    }

    public ArrayList getCropSets() {
        return cropSets;
    }

    public void clearCropSets() {
        cropSets.clear();
    }

    /**
     * Adds the crop set, or replaces an equal one in place so its position in the list stays the
     * same.
     */
    public void addCropSet(CropSet cropSet) {
        if (!cropSets.contains(cropSet)) {
            cropSets.add(cropSet);
        }
        else {
            // if contained, then replace
            int index = cropSets.indexOf(cropSet);
            // Example: in [A, B, C] with B2 equal to B, the insert gives [A, B2, B, C] and
            // removing index 2 leaves [A, B2, C].
            cropSets.add(index, cropSet);
            cropSets.remove(index + 1);
        }
    }

    /**
     * The loop does not stop at a match, so when several crop sets share a key the last one is
     * returned; no match gives null.
     */
    public CropSet findCropSet(String key) {
        CropSet csFound = null;
        for (int i = 0; i < cropSets.size(); i++) {
            CropSet cs = (CropSet) cropSets.get(i);
            if (cs.getKey()
                    .equals(key))
                csFound = cs;
        }
        return csFound;
    }

    /**
     * Replaces the list reference, so later changes to the caller's list show up in the project.
     */
    public void setCropSets(ArrayList newCropSets) {
        cropSets = newCropSets;
    }

    public void addGroupListChangeListener(ImageGroupListChanged listener) {
        changeListeners.add(listener);
    }

    public void setActiveGroup(ImageGroup group) {
        activeGroup = group;
    }

    public ImageGroup getActiveGroup() {
        return activeGroup;
    }

    public ImageGroup getUngroupedGroup() {
        return ungroupedGroup;
    }

    public boolean createGroup(String groupName) {
        return addGroup(new ImageGroup(groupName, ImageProject.this));
    }

    public boolean addGroup(ImageGroup newImageGroup) {
        return addGroupInternal(newImageGroup, true);
    }

    /**
     * Rejects a group already in the list or one whose toString is "All Images"; otherwise adds a
     * listener that saves the group file and refreshes Ungrouped on each change, re-sorts the list
     * and notifies change listeners. Returns whether the group was added.
     */
    public boolean addGroupInternal(ImageGroup newImageGroup, boolean persist) {
        if (!groups.contains(newImageGroup) && !newImageGroup.toString()
                .equals(
                        "All Images")) {
            // Each added group gets its own listener, so edits to any group are persisted without
            // the caller saving.
            newImageGroup.addListener(new ImageGroup.ImageGroupListener() {

                public void onGroupChanged(ImageGroup group) {
                    saveGroupFile(group);
                    refreshUngrouped();
                }

            });
            groups.add(newImageGroup);
            // Groups are ordered with the ranking comparator, which decides the order shown in the
            // group combo box.
            Collections.sort(groups, new RankingGroup.RankedComparator());
            // Loading from disk passes false so files that were just read are not rewritten.
            if (persist) {
                saveGroupFile(newImageGroup);
            }
            fireChangeListeners();
            return true;
        }
        else
            return false;
    }

    public boolean addRanking(RankingGroup newImageGroup) {
        return addRankingInternal(newImageGroup, true);
    }

    /**
     * Same rules as addGroupInternal, applied to the rankings list.
     */
    public boolean addRankingInternal(RankingGroup newImageGroup, boolean persist) {
        if (!rankings.contains(newImageGroup) && !newImageGroup.toString()
                .equals(
                        "All Images")) {
            newImageGroup.addListener(new ImageGroup.ImageGroupListener() {

                public void onGroupChanged(ImageGroup group) {
                    saveGroupFile(group);
                    refreshUngrouped();
                }

            });
            rankings.add(newImageGroup);
            Collections.sort(rankings, new RankingGroup.RankedComparator());
            if (persist) {
                saveGroupFile(newImageGroup);
            }
            fireChangeListeners();
            return true;
        }
        else
            return false;
    }

    public void refreshUngrouped() {
        ungroupedGroup.restoreAll();
    }

    /**
     * The file name comes from getName through FileUtils.toFileName, so groups whose names map to
     * the same file name share one file.
     */
    private File getGroupFile(ImageGroup group) {
        return new File(getGroupsDir(), FileUtils.sanitizeName(group.getName()));
    }

    /**
     * Writes the group's XML to its file; any exception is logged and the group stays unsaved.
     */
    private void saveGroupFile(ImageGroup group) {
        try {
            Document doc = group.toXml();
            FileOutputStream stream = new FileOutputStream(getGroupFile(group));
            ((XmlDocument) doc).write(stream);
            stream.flush();
            stream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The group leaves the list only when its file was deleted, so a group that was never saved
     * stays listed and false is returned. Only the regular groups list is touched.
     */
    public boolean deleteGroup(ImageGroup group) {
        File file = getGroupFile(group);
        boolean deleted = file.delete();
        if (deleted) {
            groups.remove(group);
            fireChangeListeners();
        }
        return deleted;
    }

    public Object[] getGroups() {
        return groups.toArray();
    }

    /**
     * Regular groups in their sorted order with Ungrouped appended last.
     */
    public Object[] getGroupsWithUngrouped() {
        ArrayList list = new ArrayList();
        Object[] array = groups.toArray();
        for (int i = 0; i < array.length; i++) {
            list.add(array[i]);
        }
        list.add(ungroupedGroup);
        return list.toArray();
    }

    /**
     * Searches regular groups, then rankings, then the fixed names All Images, Composite Images,
     * Trash and Ungrouped, so a regular group sharing one of those names is found first. name must
     * not be null.
     */
    public ImageGroup findGroupByName(String name) {
        Object[] array = groups.toArray();
        ImageGroup group = null;
        for (int i = 0; i < array.length; i++) {
            group = (ImageGroup) array[i];
            if (name.equals(group.getName()))
                return group;
        }
        array = rankings.toArray();
        for (int i = 0; i < array.length; i++) {
            group = (ImageGroup) array[i];
            if (name.equals(group.getName()))
                return group;
        }
        // The composite group is null until loadGroups has run, so an early lookup of Composite
        // Images returns null.
        if ("All Images".equals(name))
            return getAllImagesGroup();
        else if ("Composite Images".equals(name))
            return getCompositeGroup();
        else if ("Trash".equals(name))
            return getTrashGroup();
        else if ("Ungrouped".equals(name))
            return getUngroupedGroup();
        return null;
    }

    /**
     * Calls mkdirs each time, so every group path obtained through it has an existing directory.
     */
    private File getGroupsDir() {
        File dir = new File(projectDir, "groups");
        dir.mkdirs();
        return dir;
    }

    private File getLastAccessedGroupFile() {
        return new File(getGroupsDir(), "LastAccessedGroup");
    }

    /**
     * Reads the first line of the LastAccessedGroup file once; a missing file or read error falls
     * back to Ungrouped, which is then cached as well.
     */
    public String getLastAccessedGroup() {
        if (lastAccessedGroup == null) {
            FileReader file;
            try {
                file = new FileReader(getLastAccessedGroupFile());
                BufferedReader br = new BufferedReader(file);
                lastAccessedGroup = br.readLine();
                br.close();
            }
            catch (IOException e) {
            }
        }
        if (lastAccessedGroup == null)
            lastAccessedGroup = "Ungrouped";
        return lastAccessedGroup;
    }

    /**
     * A null name or the name already cached does nothing; otherwise the cache is updated and the
     * file rewritten, and write errors are ignored while the new cache value stays.
     */
    public void setLastAccessedGroup(String groupName) {
        if (groupName == null || groupName.equals(lastAccessedGroup))
            return;
        lastAccessedGroup = groupName;
        FileWriter file;
        BufferedWriter bwriter;

        try {
            file = new FileWriter(getLastAccessedGroupFile());
            bwriter = new BufferedWriter(file);
            bwriter.write(groupName);
            bwriter.flush();
            file.flush();
            bwriter.close();
            file.close();
        }
        catch (IOException e) {

        }

    }

    /**
     * Fills the box through populateGroupComboBox, which applies the default colors.
     */
    public GroupComboBox createGroupComboBox(boolean addCompositeGroup, boolean includeSpecialGroups) {
        return createGroupComboBoxColored(addCompositeGroup, includeSpecialGroups, GroupComboBox
                .DEFAULT_BACKGROUND, GroupComboBox.DEFAULT_FOREGROUND);
    }

    public GroupComboBox createGroupComboBoxColored(boolean addCompositeGroup, boolean includeSpecialGroups, Color background, Color foreground) {
        GroupComboBox box = new GroupComboBox();
        populateGroupComboBox(box, addCompositeGroup, includeSpecialGroups);
        return box;
    }

    public void populateGroupComboBox(GroupComboBox box, boolean addCompositeGroup, boolean includeSpecialGroups) {
        populateGroupComboBoxColored(box, addCompositeGroup, includeSpecialGroups, GroupComboBox
                .DEFAULT_BACKGROUND, GroupComboBox.DEFAULT_FOREGROUND);
    }

    /**
     * Rebuilds the box in this order: All Images, rankings with a light grey background when
     * rankings are shown, regular groups, Ungrouped, the composite group when requested and not
     * empty, the special group, and Trash when special groups are requested. The previous
     * selection is restored, falling back to index 0, which is All Images.
     */
    public void populateGroupComboBoxColored(GroupComboBox box, boolean addCompositeGroup, boolean includeSpecialGroups, Color background, Color foreground) {
        ImageGroup selectedGroup = (ImageGroup) box.getSelectedItem();
        box.setBackgroundColor(background);
        box.setForegroundColor(foreground);
        box.removeAllItems();
        box.reset();
        box.addItem(allImagesGroup);

        // Dividers are only drawn when rankings are shown: after All Images, after the rankings
        // when there are any, and after the regular groups when there are any.
        if (ImageMain.showRankings)
            box.setDividerAfter(box.lastIndex(), true);
        if (ImageMain.showRankings) {
            Iterator it = rankings.iterator();
            while (it.hasNext()) {
                box.addItem(it.next());
                box.setItemBackground(box.lastIndex(), new Color(240, 240, 240));
                box.setItemForeground(box.lastIndex(), Color.black);
            }
            if (rankings.size() > 0)
                box.setDividerAfter(box.lastIndex(), true);
        }
        Iterator iter = groups.iterator();
        while (iter.hasNext()) {
            box.addItem(iter.next());
        }
        if (groups.size() > 0 && ImageMain.showRankings)
            box.setDividerAfter(box.lastIndex(), true);
        // the ungrouped group goes after the regular groups
        box.addItem(ungroupedGroup);
        // The composite and special groups are created in loadGroups, so this must run after it.
        if (addCompositeGroup && compositeGroup.getImages()
                .size() > 0)
            box.addItem(compositeGroup);
        box.addItem(specialGroup);

        if (includeSpecialGroups) {
            box.addItem(trashGroup);
        }
        // setSelectedItem leaves the selection null when the old group is gone, which triggers the
        // fallback to All Images.
        if (selectedGroup != null) {
            box.setSelectedItem(selectedGroup);
            if (box.getSelectedItem() == null)
                box.setSelectedIndex(0); // sel all
        }
        else
            box.setSelectedIndex(0);
    }


    public JMenu createRankingMenu(final Component owner, final ImageGroup selectedGroup, final ImageItem[] selectedImages) {
        return createRankingMenuWithFlag(owner, selectedGroup, selectedImages, false);
    }

    /**
     * Builds one menu item per ranking; choosing an item applies that ranking to the selected
     * images under a wait cursor and repaints the owner when forceRepaint is set.
     */
    public JMenu createRankingMenuWithFlag(final Component owner, final ImageGroup selectedGroup, final ImageItem[] selectedImages, final boolean forceRepaint) {
        JMenu rankingMenu = new JMenu("Ranking");
        ButtonGroup rankGroup = new ButtonGroup();
        Iterator iter = rankings.iterator();
        while (iter.hasNext()) {
            final RankingGroup ranking = (RankingGroup) iter.next();
            JMenuItem rankingItem = new JMenuItem(ranking.getName());
            rankingItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    if (selectedImages != null) {
                        // Nothing happens without a selection or when the chosen ranking is the
                        // group the selection came from.
                        if (ranking != selectedGroup) {
                            owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                            ranking.applyTo(selectedImages);
                            if (forceRepaint)
                                owner.repaint();
                            owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        }
                    }
                }

            });
            rankGroup.add(rankingItem);
            rankingMenu.add(rankingItem);
        }
        return rankingMenu;
    }

    /**
     * Reads each file in the groups directory except LastAccessedGroup: names starting with
     * "Ranking - " become rankings, "Album - " album groups, anything else plain groups, all added
     * without resaving. A file that fails to load is logged and skipped. Afterwards it resolves
     * pending mutex groups, creates the special and composite groups, adds stored rankings and
     * installs the trash and All Images listeners.
     */
    private void loadGroups() {
        File[] groupFiles = getGroupsDir().listFiles();
        boolean doProgress = false;
        if (loadProgress != null) {
            loadProgress.setValue(0);
            loadProgress.setMaximum(groupFiles.length);
            loadProgress.showStatus("Loading Groups...");
            doProgress = true;
        }

        for (int i = 0; i < groupFiles.length; i++) {
            File file = groupFiles[i];
            // The LastAccessedGroup file holds only a name, so it is not parsed as a group.
            if (!"LastAccessedGroup".equals(groupFiles[i].getName())) {
                try {
                    // The prefix decides which group class parses the file.
                    if (file.getName()
                            .startsWith("Ranking - ") && file
                            .getName()
                            .endsWith("")) {
                        addRankingInternal(new RankingGroup(file, this), false);
                    }
                    else if (file.getName()
                            .startsWith("Album - ") && file
                            .getName()
                            .endsWith("")) {
                        addGroupInternal(new AlbumImageGroup(file, this), false);
                    }
                    else {
                        addGroupInternal(new ImageGroup(file, this), false);
                    }
                    if (doProgress)
                        loadProgress.setValue(i + 1);
                }
                catch (Exception e) {
                    System.err.println(e);
                }
            }
            // At version 1.3 or above a file named All Images also loads into the All Images
            // group, in addition to the pass above.
            if (getFileVersion() >= VERSION_1_3 && file.getName()
                    .equals(
                            "All Images")) {
                getAllImagesGroup().loadFile(file, this);
            }
        }
        // resolving pending groups needs all groups and rankings loaded first
        Iterator it = groups.iterator();
        while (it.hasNext()) {
            ((ImageGroup) it.next()).resolvePendingMutexGroups();
        }
        Iterator it2 = rankings.iterator();
        while (it2.hasNext()) {
            ((ImageGroup) it2.next()).resolvePendingMutexGroups();
        }

        // Created after the files are read so they are not overwritten by group files and do not
        // take part in mutex resolution.
        specialGroup =
                new com.torberel.client.group.OrderedImageGroup(this);

        compositeGroup =
                new com.torberel.client.group.CompositeImagesGroup(this);
        // Rankings not already loaded are added through addRanking, which saves their files; the
        // contains check looks at regular groups, and addRankingInternal rejects ones already in
        // rankings.
        Set rkngs = RankingGroup.loadRankingsFor(this);
        Iterator i = rkngs.iterator();
        while (i.hasNext()) {
            RankingGroup item = (RankingGroup) i.next();
            if (!groups.contains(item)) {
                addRanking(item);
            }

        }

        // A trash change saves the project asynchronously unless an import is registering an image
        // or the trash group reports itself dirty.
        trashGroup.addListener(new ImageGroup.ImageGroupListener() {

            public void onGroupChanged(ImageGroup group) {
                if (!importingImage && !(group
                        .dirty)) {
                    saveProjectAsync();
                }
            }

        });
        // All Images changes are saved to its group file at version 1.3 or above, or by a full
        // project save below it, and Ungrouped is refreshed either way.
        getAllImagesGroup().addListener(new ImageGroup.ImageGroupListener() {

            public void onGroupChanged(ImageGroup group) {
                if (getFileVersion() >= VERSION_1_3) {
                    saveGroupFile(group);
                }

                else
                    saveProjectFull();
                refreshUngrouped();
            }

        });

    }

    /**
     * Filters imageList by the trashed flag; buildProjectDocument sets that flag from group
     * membership during saves.
     */
    private ArrayList getImagesByTrashState(boolean isTrashed) {
        ArrayList trashedImages = new ArrayList();
        ImageItem image = null;
        for (Iterator it = imageList.iterator(); it.hasNext();) {
            image = (ImageItem) it.next();
            if (image.isTrashed() == isTrashed) {
                trashedImages.add(image);
            }
        }
        return trashedImages;
    }

    public ArrayList getTrashedImages() {
        return getImagesByTrashState(true);
    }

    /**
     * Returns the thread that trashGroup.trashInBackground hands back for the image.
     */
    public Thread getImageLoadThread(ImageItem image) {
        return ((TrashGroup) getTrashGroup()).trashInBackground(image);
    }

    public ImageGroup getAuxGroup() {
        return specialGroup;
    }

    public ImageGroup getCompositeGroup() {
        return compositeGroup;
    }

    public ArrayList getRankings() {
        return rankings;
    }

    public ArrayList getAllImagesList() {
        return getAllImagesGroup().getImages();
    }

    /**
     * An instance method that writes the static flag, so it affects every project; a change made
     * while loadProject runs is undone by its finally block.
     */
    public void setMismatchWarningEnabled(boolean enabled) {
        mismatchWarningEnabled = enabled;
    }

    public void setLab(Lab newLab) {
        this.lab = newLab;
    }

    public String getLabId() {
        return labId;
    }

    public Lab getLab() {
        return lab;
    }

    /**
     * In cisMode ensures a project-local cislab.xml, downloading the catalog when it is missing
     * and the lab id is not 997421, and builds the lab from it. With no lab, or in standaloneMode,
     * the lab is taken from LabRegistry by labId; otherwise the existing lab is resolved for this
     * project after checkLabMatch. Only HaltOpenProjectException escapes the cisMode block; other
     * errors are logged.
     */
    private void loadLabInfo() throws HaltOpenProjectException {
        if (ImageMain.cisMode) {
            try {
                File newLabFile = new File(getProjectDir(), "cislab.xml");
                // An existing cislab.xml is reused without downloading again.
                if (!newLabFile.exists() && !"997421".equals(labId)) {
                    downloadCatalog();
                }
                if (newLabFile.exists()) {
                    Document newLabDoc = XmlUtils.parseXml(newLabFile);
                    setLab(new Lab(newLabDoc));
                }
            }
            catch (HaltOpenProjectException e) {
                throw e;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // In standaloneMode the registry lab replaces any lab built from cislab.xml.
        if (lab == null || ImageMain.standaloneMode) {
            if (loadProgress != null) {
                loadProgress.setMaximum(1);
                loadProgress.setValue(0);
                loadProgress.showStatus("Loading Lab Information...");
            }
            this.lab = LabRegistry.getInstance()
                    .getLab(labId);
            if (lab != null)
                ImageMain.instance.refreshLabSettings();
            if (loadProgress != null) {
                loadProgress.setValue(1);
            }
            checkLabMatch();
        }
        else {
            checkLabMatch();
            this.lab.resolveLab(this);
        }


    }

    /**
     * Downloads the lab catalog as a zip named after the lab id into the temp directory, unzips it
     * into the project directory and renames lab.xml to cislab.xml so loadLabInfo finds it. A
     * failure deletes the temp file, shows an error and halts the open.
     */
    private void downloadCatalog() throws HaltOpenProjectException {
        Window frame = null;
        WaitDialog dlg = null;
        // Without a progress bar the wait dialog is owned by the main window; otherwise by the
        // progress bar's window, and a JDialog owner gets the dialog form with the extra flag.
        if (loadProgress == null) {
            frame = ImageMain.instance;
        }
        else {
            frame = SwingUtilities.getWindowAncestor(loadProgress);
        }
        if (frame instanceof JDialog) {
            dlg = new WaitDialog((JDialog) frame, "Downloading product catalog...", "Please wait while we download the corresponding catalog...", IconLoader.loadIcon("hourglass.gif"), true);
        }
        else {
            dlg = new WaitDialog((JFrame) frame, "Downloading product catalog...", "Please wait while we download the corresponding catalog...", IconLoader.loadIcon("hourglass.gif"));
        }
        // The request URL is the downloader's server URL followed by lid= and the lab id.
        File tempFile = new File(AppSettings.getTempDir(), labId + ".zip");
        String target = Downloader.getServerUrl() + "lid=" + labId;
        URL url = null;
        try {
            url = new URL(target);
            Downloader.download(url,
                    tempFile);
            FileUtils fu = new FileUtils();
            fu.unzip(tempFile, getProjectDir(), (ProgressView) null);
        }
        catch (Exception e) {
            FileUtils.deleteRecursively(tempFile);
            e.printStackTrace();
            String msg = "<html>There was a problem downloading the catalog necessary to <br>" + "open this project in Production Studio.<br><br>" + "Please make sure that you are connected to the Internet <br>" + "and that your firewall is not blocking Internet access. <br><br>" + "If this problem persists, please report the following <br>" + "message to Acme Imaging: <br><br>" + e.toString();
            JOptionPane.showMessageDialog(ImageMain.instance, msg, "Problem Downloading Catalog", JOptionPane.ERROR_MESSAGE, null);
            // Throwing the halt exception stops the project from opening instead of continuing
            // without a catalog.
            throw new HaltOpenProjectException();
        }
        finally {
            // The wait dialog is disposed on success and on failure.
            dlg.dispose();
            dlg = null;
        }
        // Clean-up happens only after a successful unzip; the splash and logo images from the
        // archive are removed as well.
        tempFile.delete();
        // delete the splash and logo as well
        new File(getProjectDir(), "lab_splash_screen.gif").delete();
        new File(getProjectDir(), "lab_logo.gif").delete();
        // rename lab.xml
        new File(getProjectDir(), "lab.xml").renameTo(new File(getProjectDir(), "cislab.xml"));
    }

    // a Production Studio project opened with the blank lab must be linked to a lab first;
    // otherwise warn when the project's lab differs from the current one
    private void checkLabMatch() throws HaltOpenProjectException {
        // Outside cisMode the registry's lab info, when present, replaces the current lab before
        // any comparison.
        if (!ImageMain.cisMode) {

            if (LabRegistry.getInstance()
                    .hasLabInfo())
                setLab(LabRegistry.getInstance()
                        .getLabInfo());
        }
        // Applies only outside cisMode to a pidcis project with lab id 997421 or 1; a null labId
        // would throw here for such a project.
        if (!ImageMain.cisMode && isPidcis() && (labId.equals("997421") || labId
                .equals("1"))) {
            String msg = "<html>Please Note: This project was created in Production Studio. If you wish to open<p>"
                    + "the project in " + ImageMain.productName + ", the project will permanently be linked to your current<p>"
                    + "lab, " + (lab != null ? lab.getName() : "which you will select in the next step") + ". The project will still be accessible in Production<p>"
                    + "Studio, but in Digital Studio it will only open with the aforementioned lab from here on. If you would<p>"
                    + "like to continue with this, and plan on sending any and all future orders from this project to this<p>"
                    + "lab, click Continue below, otherwise please click Cancel.<p>";
            String[] options = {"Continue", "Cancel"};
            String dlgTitle = "This Production Studio Project Is About To Be Linked to";
            if (lab != null)
                dlgTitle += ": " + lab.getName();
            else
                dlgTitle += " a Lab";
            // The default button is Cancel; any result other than Continue, including closing the
            // dialog, halts the open.
            int continueReappy = JOptionPane.showOptionDialog(ImageMain.instance, msg, dlgTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
            if (continueReappy != 0) {
                // causes the project not to load
                throw new HaltOpenProjectException();
            }
            // ask the user which lab to use if there is none
            if (lab == null) {
                ChooseLabDialog dlgCLD = new ChooseLabDialog(ImageMain.instance, projectName);
                dlgCLD.getDialog()
                        .buildPanel();
                lab = dlgCLD.getSelectedLab();
            }
            // Relinking updates the lab id, flags the constructor to save, updates the
            // project-name entry, stores the lab's catalog as cislab.xml and schedules the crop
            // service rewrite.
            if (lab != null) {
                labId = lab.getLabId();
                relinkedToLab = true;
                ProjectManager.updateProjectField(getProjectDir()
                        .getName(), labId);
                saveCatalogFor(labId);
                needsCropPrefsUpdate = true;
            }
            else
                throw new HaltOpenProjectException();
        }
        else {
            // In standaloneMode a project whose lab is not installed cannot open; the message
            // tells the user how to add the lab and the open halts.
            if (ImageMain.standaloneMode && lab == null) {
                DialogUtils.showMessage((Component) ImageMain.instance, (Object) ("<html>Please Note: This project was created with a lab that you do<p>" + "not have downloaded. In order to use this project, you must<p>" + "go into Setup -> Preferences, select Projection from the<p>" + "list, and click on the \"Find More Labs\" button. From this<p>" + "screen, select the necessary lab and click \"Add Selected Lab.\""), "Lab Not Available", JOptionPane.WARNING_MESSAGE);
                throw new HaltOpenProjectException();
            }
            if (!ImageMain.cisMode) {
                // The mismatch check only warns; the project still opens. A project with no lab id
                // skips it.
                if (lab != null && mismatchWarningEnabled) {
                    if (labId == null) {
                        return;
                    }
                    if (!labId.equals(lab.getLabId())) {
                        String msg = "<html>Please Note: This project appears to have been created with a different <p>" + "lab's software. Continuing to use this project may cause data corruption <p>" + "resulting in errors from your lab. It is highly recommended that you <p>" + "close this project and recreate it under this lab's software.";
                        DialogUtils.showMessage((Component) ImageMain.instance, (Object) msg, "Project and lab mismatch", JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        }
    }

    /**
     * Writes the registry's catalog document for the given lab into cislab.xml in the project
     * directory; errors are logged and leave the previous file in place.
     */
    private void saveCatalogFor(String newLabId) {
        try {
            Document labDoc = LabRegistry.getInstance()
                    .loadLabDocument(newLabId);
            File labFile = new File(getProjectDir(), "cislab.xml");
            if (labFile != null) {
                FileOutputStream stream = new FileOutputStream(labFile);
                ((XmlDocument) labDoc).write(stream);
                stream.flush();
                stream.close();
            }
            else
                System.err.println("ERROR: Unable to save new CIS catalog file");
        }
        catch (Exception e) {
            System.err.println("ERROR: Exception caught when saving new CIS catalog file:");
            e.printStackTrace();
        }

    }

    // replace the placeholder crop service ids 'BW4829563827' and 'SEP7721937435'
    // with the current lab's service ids and save every changed file
    private void updateCropServicePrefs() {
        // For each image in All Images that has crop services, replaces the placeholder ids in its
        // CropService elements with the lab's black-and-white and sepia service ids and writes the
        // file back only when something changed. Per-image parse and I/O errors are logged and the
        // loop continues; lab must be set.
        Iterator it = getAllImagesList().iterator();
        while (it.hasNext()) {
            ImageItem image = (ImageItem) it.next();

            if (image.hasCropServices()) {
                try {
                    boolean hasChanges = false;
                    Document doc = image.getCropServicesDoc();
                    if (doc != null) {

                        NodeList services = doc.getElementsByTagName("CropService");
                        for (int i = 0; i < services.getLength(); i++) {
                            Element serviceEl = (Element) services.item(i);
                            // Only elements with text are inspected, and only their first id child
                            // is checked; its first child node receives the new value.
                            if (XmlUtils.getText(serviceEl) != null) {
                                NodeList idNodes = serviceEl.getElementsByTagName("id");
                                Node idEl = idNodes.item(0);
                                if (idEl != null) {
                                    String id = XmlUtils.getText((Element) idEl);
                                    if (id.equals("BW4829563827")) {
                                        idEl.getFirstChild()
                                                .setNodeValue(lab.getBwServiceId());
                                        hasChanges = true;
                                    }
                                    else if (id.equals("SEP7721937435")) {
                                        idEl.getFirstChild()
                                                .setNodeValue(lab.getSepServiceId());
                                        hasChanges = true;
                                    }
                                }
                            }

                        }

                    }

                    // Unchanged documents are not rewritten, so images without placeholder ids
                    // keep their files untouched.
                    if (hasChanges) {
                        File labFile = image.getCropServicesFile();
                        if (labFile != null) {
                            FileOutputStream stream = new FileOutputStream(labFile);
                            ((XmlDocument) doc).write(stream);
                            stream.flush();
                            stream.close();
                        }
                        else
                            System.err.println("ERROR: Unable to save photographer lab prefs file.");
                    }
                }
                catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
                catch (SAXException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public File getLabDir() {
        return new File(projectDir, "lab");
    }

    public ArrayList getAvailableSizes(boolean includeInactive) {
        return getAvailableSizesFor(includeInactive, OrderFilter.noFilter());
    }

    /**
     * Chooses a price list: the one named in the settings, else the lab's default name; if not
     * found, the lab's default list; if none exists, one is generated from the lab's print sizes
     * and saved to the lab. Then it merges lab sizes with the list's prices. Example: 4x6 priced
     * and active, 5x7 priced but inactive, 8x10 unpriced give 4x6 with copied values and 8x10,
     * while 5x7 is dropped.
     */
    public ArrayList getAvailableSizesFor(boolean includeInactive, OrderFilter filter) {
        if (lab == null) return new ArrayList();
        PriceList priceList;
        String priceListOfWork = prefs.getPriceListName();
        boolean regenPrefs = false;
        // An empty or missing name falls back to the lab default, and the settings are later
        // rewritten with the chosen name.
        if (priceListOfWork == null || "".equals(priceListOfWork)) {
            // no price list set in the preferences
            priceListOfWork = lab.getDefaultPriceListName();
            regenPrefs = true;
        }
        priceList = PriceList.findPriceList(lab, priceListOfWork);
        // The lab's default price list is tried when the named one does not exist.
        if (priceList == null && PriceList.hasDefault(lab))
            priceList = PriceList.loadDefault(lab);
        // A generated list becomes the lab's price list and the lab is saved, so later calls find
        // it by name.
        if (priceList == null) {
            try {
                priceList = PriceList.createPriceList(lab.getPrintSizes(), lab, this);
                regenPrefs = true;
                lab.setPriceListName(priceList.getName());
                lab.save();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Settings are rewritten only when the name was missing or a list was generated.
        if (regenPrefs) {
            try {
                prefs.setPriceListName(priceList.getName());
                prefs.save();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A list belonging to another lab object gives an empty result rather than mixing prices
        // from two labs.
        if (priceList == null || priceList.getLab() != lab) {
            System.out.println("SHOULD NEVER HAPPEN: ImageProject getAvailableSizes");
            return new ArrayList();
        }
        // Price list items are indexed by their key for this project so each lab size can find its
        // price entry.
        Map prices = new HashMap();
        ArrayList labItems;
        Iterator iterator = priceList.getItems()
                .iterator();
        while (iterator.hasNext()) {
            OrderContext iCrop = (OrderContext) iterator.next();
            String iKey = iCrop.keyFor(this);
            // store off working prices
            prices.put(iKey, iCrop);
        }
        // for each lab crop, either take the price list's active price
        // or keep the crop when the price list doesn't have it
        labItems = new ArrayList();
        iterator = lab.getPrintSizes()
                .iterator();
        while (iterator.hasNext()) {
            OrderContext lCrop = (OrderContext) iterator.next();
            // Crop-set sizes of the lab are added to the project's crop sets instead of the
            // result.
            if (lCrop instanceof CropSet) {
                if (!cropSets.contains(lCrop))
                    cropSets.add(lCrop);
            }
            else {
                String lKey = lCrop.keyFor(this);
                OrderContext pcrop = (OrderContext) prices.get(lKey);
                // The filter is compared by reference with the noFilter instance; any other filter
                // keeps only sizes whose family equals its value.
                if (filter != OrderFilter.noFilter()) {
                    if (!lCrop.getFamily()
                            .equals(filter.getValue()))
                        continue;
                }
                // The lab's own print-size object is updated in place from a snapshot of the price
                // list entry before being returned.
                if (pcrop != null && pcrop.isActive()) {
                    lCrop.copyFrom(pcrop.snapshot());
                    labItems.add(lCrop);
                }
                else if (pcrop == null) {
                    labItems.add(lCrop);
                }
            }
        }
        // Price-list crop sets are appended last: all of them when includeInactive is false, only
        // the active ones when it is true.
        iterator = priceList.getItems()
                .iterator();
        while (iterator.hasNext()) {
            OrderContext oCrop = (OrderContext) iterator.next();
            if (oCrop instanceof CropSet && (!includeInactive || oCrop
                    .isActive()))
                labItems.add(oCrop);
        }
        return labItems;
    }

    /**
     * Waits on the project monitor while a save runs, then starts a new save thread. The thread's
     * constructor raises the saving flag while this method still holds the monitor, so a second
     * caller waits until the first save finishes. Calling this from the save thread itself would
     * block forever.
     */
    public synchronized void saveProjectAsync() {
        while (isSaving()) {
            try {
                wait();
            }

            catch (InterruptedException ex) {
            }
        }
        new SaveImageProject().start();
    }

    /**
     * Same waiting rule as saveProjectAsync, but the thread writes buildProjectTree directly
     * without syncing trash flags.
     */
    public synchronized void saveProjectFull() {
        while (isSaving()) {
            try {
                wait();
            }

            catch (InterruptedException ex) {
            }
        }
        new SaveImageProject(true).start();
    }

    public synchronized boolean isSaving() {
        return saving;
    }

    /**
     * Writes the project file on its own thread while holding the project monitor, so it excludes
     * writeDocument, removeImage and the save methods for the duration.
     */
    private class SaveImageProject extends Thread {

        protected boolean fullSave;

        public SaveImageProject() {
            this(false);
        }

        /**
         * saving is raised on the constructing thread, not in run, so it is already set when start
         * returns.
         */
        public SaveImageProject(boolean full) {
            fullSave = full;
            saving = true;
        }

        /**
         * run blocks until the starting thread leaves its synchronized save method, since both use
         * the project monitor.
         */
        public void run() {
            synchronized (ImageProject.this) {
                try {
                    Document doc;
                    if (fullSave)
                        doc = buildProjectTree();
                    else
                        doc = buildProjectDocument();
                    FileOutputStream stream =
                            new FileOutputStream(AppSettings.getProjectFileFor(projectDir));
                    ((XmlDocument) doc).write(stream);
                    stream.flush();
                    stream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Clearing the flag and waking waiters comes after the catch, so a failed write
                // still releases the threads waiting to save.
                saving = false;
                ImageProject.this.notifyAll();
            }
        }
    }

    /**
     * Builds the project tree, then under the project monitor clears the trashed flag on every All
     * Images image and sets it on every trash image, so an image in both groups ends up trashed.
     */
    public Document buildProjectDocument() throws ParserConfigurationException {
        Document doc = buildProjectTree();
        ArrayList images = getAllImagesGroup().getImages();
        synchronized (this) {
            // The clearing pass must come before the trash pass, or images in both groups would
            // end up untrashed.
            for (Iterator it = images.iterator(); it.hasNext();) {
                ImageItem image = (ImageItem) it.next();
                image.setTrashed(false);
            }

            ImageItem image;
            for (Iterator iter =
                    trashGroup.getImages()
                            .iterator(); iter.hasNext();) {
                image = (ImageItem) iter.next();
                image.setTrashed(true);
            }

            return doc;

        }

    }

    /**
     * Builds the project file: root lab-prints-project with name, id, order counts, lab id,
     * resolution flag, version, pidcis flag and import instances, plus inline image entries for
     * versions below 1.3. getProjectId may assign an id here.
     */
    public Document buildProjectTree() throws ParserConfigurationException {
        Document doc = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder()
                .newDocument();
        Element rootElem =
                doc.createElement("lab-prints-project");
        doc.appendChild(rootElem);
        rootElem.appendChild(XmlUtils.createElementNode(doc,
                TAG_PROJECT_NAME, projectName));
        rootElem.appendChild(XmlUtils.createElementNode(doc,
                TAG_PROJECT_ID, getProjectId()));
        rootElem.appendChild(XmlUtils.createElementNode(doc,
                TAG_NUMBER_OF_ORDERS, String.valueOf(orderCount)));
        rootElem.appendChild(XmlUtils.createElementNode(doc,
                TAG_CURRENT_ORDER_NUMBER, String.valueOf(currentOrderIndex)));
        // The lab id comes from the lab object, not from labId, so saving needs a lab.
        rootElem.appendChild(XmlUtils.createElementNode(doc,
                TAG_LAB_ID, lab.getLabId()));
        rootElem.appendChild(XmlUtils.createElementNode(doc,
                TAG_CHECK_RESOLUTION, String.valueOf(checkResolution)));
        rootElem.appendChild(XmlUtils.createElementNode(doc, TAG_PROJECT_FILE_VERSION, String.valueOf(fileVersion)));
        rootElem.appendChild(XmlUtils.createElementNode(doc, TAG_PIDCIS, String.valueOf(isPidcis())));
        for (Iterator iter2 =
                importInstances.iterator(); iter2.hasNext();) {
            ImportInstance element = (ImportInstance) iter2.next();
            rootElem.appendChild(element.toElement(doc));
        }
        // Below 1.3 All Images entries are written with trash false and then trash group entries
        // with trash true, which loadImagesFromNodes uses to purge them again.
        if (getFileVersion() < ImageProject.VERSION_1_3) {
            for (Iterator iter =
                    allImagesGroup.getImages().iterator(); iter.hasNext();) {
                ImageItem image = (ImageItem) iter.next();
                Element imageElem = doc.createElement(TAG_IMAGE_DATA);
                imageElem.setAttribute(TAG_TRASH, "false");
                imageElem.appendChild(XmlUtils.createElementNode(doc,
                        TAG_IMAGE_NAME, image.getName()));
                imageElem.appendChild(XmlUtils.createElementNode(doc,
                        "image-id", image.getId()));
                imageElem.appendChild(XmlUtils.createElementNode(doc,
                        TAG_IMAGE_ORIGINAL_FILE, image.getOriginalFile()
                                .getAbsolutePath()));
                imageElem.appendChild(XmlUtils.createElementNode(doc,
                        TAG_IMAGE_IMPORT_ID, String.valueOf(image.getImportId())));
                rootElem.appendChild(imageElem);
            }
            // write out all trashed files
            for (Iterator iter =
                    trashGroup.getImages()
                            .iterator(); iter.hasNext();) {
                ImageItem image = (ImageItem) iter.next();
                Element imageElem = doc.createElement(TAG_IMAGE_DATA);
                imageElem.setAttribute(TAG_TRASH, "true");
                imageElem.appendChild(XmlUtils.createElementNode(doc,
                        TAG_IMAGE_NAME, image.getName()));
                imageElem.appendChild(XmlUtils.createElementNode(doc,
                        "image-id", image.getId()));
                imageElem.appendChild(XmlUtils.createElementNode(doc,
                        TAG_IMAGE_ORIGINAL_FILE, image.getOriginalFile()
                                .getAbsolutePath()));
                imageElem.appendChild(XmlUtils.createElementNode(doc,
                        TAG_IMAGE_IMPORT_ID, String.valueOf(image.getImportId())));
                rootElem.appendChild(imageElem);
            }
        }
        return doc;
    }

    /**
     * Counts All Images and each regular group that has design images, fills an array of exactly
     * that size in the same order, and returns null when no group qualifies. Rankings are not
     * included.
     */
    public GroupSelection buildDesignSet() {
        GroupSelection selection = null;
        int size = 0, i = 0;
        Object[] objs = getGroups();
        if (getAllImagesGroup().getDesignImages()
                .size() > 0) size++;
        for (i = 0; i < objs.length; i++) {
            if (((ImageGroup) objs[i]).getDesignImages()
                    .size() > 0)
                size++;
        }
        ImageGroup[] groups = new ImageGroup[size];
        i = 0;
        if (getAllImagesGroup().getDesignImages()
                .size() > 0) groups[i++] = getAllImagesGroup();
        for (int j = 0; j < objs.length; j++) {
            ImageGroup g = (ImageGroup) objs[j];
            if (g.getDesignImages()
                    .size() > 0) groups[i++] = g;
        }
        if (size > 0) selection = new GroupSelection(this, groups);
        return selection;
    }

    /**
     * Compares project ids only, so projectId must be set on this instance.
     */
    public boolean equals(Object o) {

        if (o instanceof ImageProject) {
            return projectId.equals(((ImageProject) o).projectId);
        }
        return false;

    }

    public int hashCode() {
        return projectId.hashCode();
    }

    /**
     * Collects upper-cased image names without their last extension, so names differing only in
     * case or extension collapse into one entry. Example: img_01.Final.jpg gives IMG_01.FINAL.
     */
    public Set getImageNamesUpper() {
        Set names = new HashSet();
        ImageItem item;
        String name;
        int lastDot;
        for (Iterator iter = getImageKeys().iterator(); iter.hasNext();) {
            Object key = iter.next();
            item = getImageByKey(key.toString());
            name = item.getName()
                    .toUpperCase();
            lastDot = name.lastIndexOf('.');
            // A dot at position 0 is kept, so a name such as .hidden stays .HIDDEN.
            if (lastDot > 0) {
                name = name.substring(0, lastDot);
            }
            names.add(name);
        }
        return names;
    }

}

/*
 * Checks an update server for newer versions of program files, lab catalogs and albums, asks the
 * user, then downloads and installs the chosen files and restarts the program through a separate
 * helper jar. Each update list is an XML document of update-file elements; an element is kept when
 * its os matches this machine (or "all") and isFileOutdated finds the server version newer than
 * the one stored in a ".log" file beside the installed file. fetchUpdateList sets updateLogFile
 * and calls parseUpdateLog, which collects the elements and fills the description, urgency and
 * size fields that WebUpdatePrompt reads through the static accessors at the end. Installation
 * downloads each file to a ".tmp" sibling, then unzips it, replaces an album or template folder,
 * or queues it in a temp-to-destination map handed to Updater.runUpdate or, if that class is
 * missing, to replaceFiles. Every successful install rewrites the matching ".log" file, so the
 * next check sees that file as current.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.LabRegistry;
import com.torberel.client.registration.Registration;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.update.Updater;
import com.torberel.utils.maskfilesUpdate.MaskFileManager;
import com.torberel.utils.maskfilesUpdate.MaskFilePaths;
import com.torberel.utils.templatesUpdate.TemplatePaths;
import com.torberel.utils.templatesUpdate.TemplateRepository;
import com.torberel.utils.templatesUpdate.TemplateUpdater;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the state of one update run: the log file location, the text for the prompt, the summed
 * download size and the cancel flag. A manager is built per run by startUpdate, or kept by the
 * caller for checkForUpdates and runFirstTimeUpdate.
 */
public class UpdateManager {

    /**
     * Relative path, so it resolves against the working directory of the running process, not
     * against the install directory that the restart code uses.
     */
    public static final File JAR_FILE = new File("torberel.jar");
    public static final File UPDATE_FILE_MARKER = new File("UPDATE_FILE");



    public InputStream downloadStream = null;
    public OutputStream outputStream = null;
    /**
     * Shared dialog field, replaced by each call to createProgressDialog and disposed by
     * checkForUpdates, abortUpdate and the download worker. downloadAndInstall reads it right
     * after creating it, so it is non-null there; the other users test it for null first.
     */
    public JDialog progressDialog = null;
    /**
     * Target of the downloaded update log. Its parent directory also holds the temporary files
     * "remote_update_log" and "description". It is set by processPendingUpdates, fetchUpdateList
     * or lazily by downloadXmlDocument; while it is null, parseUpdateLog returns an empty list.
     */
    private File updateLogFile = null;
    private static final String UPDATE_LOG_NAME = "UPDATE_LOG";
    private static final String TEMP_SUFFIX = ".tmp";
    /**
     * Running sum of Content-Length values in bytes, added by addDownloadSize for each entry that
     * goes into the list. URLConnection reports -1 for an unknown length, so such an entry lowers
     * the sum by one byte.
     */
    private int totalDownloadSize = 0;
    /**
     * Set to true by checkForUpdates; WebUpdatePrompt then shows its dialog right away instead of
     * waiting for the main window to have focus.
     */
    private boolean checkingUpdates = false;
    /**
     * True while runFirstTimeUpdate's worker is running; in trial mode parseUpdateLog skips the
     * album log while it is set.
     */
    private boolean webUpdateInProgress = false;
    private static final int RETRY_COUNT = 2;

    /********************** XML TAGS ************************************************************/
    public static final String UPDATE_FILE_TAG = "update-file";
    /**
     * Element and attribute names looked up in the update XML; UPDATE_FILE_TAG and VERSION_TAG are
     * public, the rest are used only inside this class.
     */
    private static final String FILE_NAME_TAG = "file-name";
    private static final String FILE_LOCATION_TAG = "file-location";
    private static final String DOWNLOAD_PATH_TAG = "download-path";
    public static final String VERSION_TAG = "version";
    private static final String OS_TAG = "os";
    private static final String DESCRIPTION_TAG = "description";
    private static final String URGENCY_TAG = "urgency";
    private static final String UNZIP_TAG = "unzip";
    /**
     * Values of the os element, compared ignoring case; an entry whose os is "all" matches both
     * the Mac and the Windows value chosen from AppSettings.isMac.
     */
    private static final String OS_ALL = "all";
    private static final String OS_MACINTOSH = "macintosh";
    private static final String OS_WINDOWS = "windows";
    /**
     * Urgency values from the root of the main log. WebUpdatePrompt compares the stored text with
     * "urgent" exactly, so a different case there gives the normal headline.
     */
    private static final String URGENCY_URGENT = "urgent";
    private static final String URGENCY_NOT_URGENT = "not-urgent";
    /**
     * Values of the unzip element's condition attribute. The install loops compare with the same
     * literals, and an unknown value is treated like "always".
     */
    private static final String CONDITION_ALWAYS = "always";
    private static final String CONDITION_LOCATION_EXISTS = "location-exists";
    private static final String CONDITION_LOCATION_MISSING = "location-does-not-exist";
    private static final String LOCATION_TAG = "location";
    private static final String CONDITION_TAG = "condition";
    /**
     * Attribute of the unzip element. When its value is "true" (ignoring case), the downloaded zip
     * is kept after unzipping and queued for the file replacement step.
     */
    private static final String KEEP_FILE_TAG = "keep-file";
    private static final String LAB_ID_TAG = "lab-id";

    /**
     * Urgency text read from the main log's root by the last parseUpdateLog call; null when the
     * element is absent.
     */
    private String urgencyLevel = null;
    /**
     * HTML shown in the prompt. parseUpdateLog resets it to "<html>" and then appends each
     * downloaded description fragment, so it is never empty after a parse.
     */
    private String descriptionHtml = null;
    /**
     * Size line for the prompt, set only when parseUpdateLog found at least one entry; otherwise
     * it keeps its earlier value, which starts as null.
     */
    private String downloadSizeText = null;
    /**
     * Dialog parent and source of the current lab. fetchUpdateList, downloadUpdateLog and
     * fetchAlbumLog dereference it without a null check.
     */
    private ImageMain mainFrame = null;

    /**
     * Cleared by the Cancel button and by closing the progress dialog. The install workers check
     * it before showing any result or restarting; nothing here sets it back to true, so it stays
     * false for this instance once cleared.
     */
    public boolean proceed = true;

    /**
     * First argument passed to the Cleanup class of win_updater.jar by restartViaWinUpdater.
     */
    private static final String CLEANUP_AND_RESTART_MODE = "cleanup_and_restart";
    private static final String RESTART_ONLY_MODE = "restart_only";

    /********************** CONSTRUCTOR *********************************************************/
    public UpdateManager(ImageMain mainFrame) {
        // Only stores the window; no network or file work happens until one of the entry methods
        // runs.
        this.mainFrame = mainFrame;
    }

    /********************** PROGRAM STARTUP-CALLED FUNCTION *************************************/
    public static void startUpdate(final ImageMain mainFrame) {
        // Startup check on a minimum-priority thread. It installs pending album downloads, then
        // fetches the update list; an exception from the fetch is printed and handled like "no
        // update", so startup is never interrupted by it.
        Thread updateThread = new Thread(new Runnable() {

            public void run() {
                // processPendingUpdates points updateLogFile at the data directory;
                // fetchUpdateList then moves it to the lab directory, so the order of these two
                // calls decides where the temporary files go.
                UpdateManager manager = new UpdateManager(mainFrame);
                manager.processPendingUpdates();
                ArrayList updateElements = null;
                try {
                    updateElements = manager.fetchUpdateList();
                } catch (Exception ex) {
                    System.err.println("COULD NOT RUN UPDATE " + ex);
                }

                // Non-null means at least one outdated entry: the default templates and masks are
                // seeded if missing, and then the prompt is shown.
                if (updateElements != null) {
                    // we need to check to see if we need to install the default ids
                    TemplateUpdater updater = new TemplateUpdater(mainFrame);
                    // Seeds templates only when the local list file is missing and the local
                    // directory holds no numeric-named directories. The server list is compared
                    // with the priority list using mode 1, and a non-empty result is passed to
                    // pruneStaleItems.
                    if (!updater.fileExists(TemplatePaths.getLocalTemplates())) {
                        if (updater.countNumericDirectories(TemplatePaths.localDirectory) == 0) {
                            Hashtable itemsForStartUp = updater.compareItems(
                                    TemplatePaths.getServerTemplates(),
                                    TemplatePaths.getPriorityTemplates(), 1);
                            int hashSize = itemsForStartUp.size();
                            if (itemsForStartUp != null && hashSize > 0) {
                                updater.pruneStaleItems(itemsForStartUp);
                            }
                        }
                    }

                    // Same seeding rule for mask files: no local mask file and no numeric-named
                    // directories in the mask directory.
                    MaskFileManager maskManager = new MaskFileManager(mainFrame);
                    if (!maskManager.fileExists(MaskFilePaths.getLocalMaskFile())) {
                        if (maskManager.countNumericDirectories(MaskFilePaths.localDirectory) == 0) {
                            Hashtable itemsForStartUp = maskManager.compareMasks(
                                    MaskFilePaths.getServerMaskFile(),
                                    MaskFilePaths.getPriorityMaskFile(), 1);
                            int hashSize = itemsForStartUp.size();
                            if (itemsForStartUp != null && hashSize > 0) {
                                maskManager.pruneStaleMasks(itemsForStartUp);
                            }
                        }
                    }
                    // The prompt is shown on another thread, so this startup thread ends here.
                    manager.runDownloadThread(updateElements);
                } else { // there was no update necessary but we may need to fetch some default ids
                    // No program update: the template and mask lists are still brought in line
                    // with the server.
                    Hashtable itemForUpdate = null;
                    int hashSize = 0;

                    /***********************************
                     * TEMPLATES UPDATES
                     **********************************/
                    TemplateUpdater updater = new TemplateUpdater(mainFrame);


                    if (updater.fileExists(TemplatePaths.getLocalTemplates())) { // there's a list of ids..

                        // but if the package file and the priority file have the same number of ids
                        // compare priority v. packaged
                        // else compare server v. packaged
                        if (updater.countItems(TemplatePaths.getLocalTemplates(), 0) ==
                                updater.countItems(TemplatePaths.getPriorityTemplates(), 1)) {
                            // When the local list and the priority list hold the same count
                            // (counted with modes 0 and 1), the server list is compared with the
                            // priority list using mode 2; otherwise it is compared with the local
                            // list using mode 0.
                            itemForUpdate = updater.compareItems(TemplatePaths.getServerTemplates(),
                                    TemplatePaths.getPriorityTemplates(), 2);
                        } else {
                            itemForUpdate = updater.compareItems(TemplatePaths.getServerTemplates(),
                                    TemplatePaths.getLocalTemplates(), 0);
                        }

                        hashSize = itemForUpdate.size();
                        if (itemForUpdate != null && hashSize > 0) {
                            updater.pruneStaleItems(itemForUpdate);
                        }
                    }

                    // retrieve the templates directories if necessary.
                    if (!updater.fileExists(TemplatePaths.getLocalTemplates())) {
                        // Runs only if the local list file is still missing at this point. An
                        // empty local directory leads to a full server-versus-local comparison;
                        // otherwise the pending names found on disk are collected instead.
                        if (updater.countNumericDirectories(TemplatePaths.localDirectory) == 0) {
                            itemForUpdate = updater.compareItems(TemplatePaths.getServerTemplates(),
                                    TemplatePaths.getLocalTemplates(), 0);

                            hashSize = itemForUpdate.size();
                            if (itemForUpdate != null && hashSize > 0) {
                                updater.pruneStaleItems(itemForUpdate);
                            }
                        } else {
                            // The TemplateRepository built below is not stored anywhere, so any
                            // effect comes from its constructor, which receives the local list
                            // path and the collected names.
                            itemForUpdate = updater.collectPending(TemplatePaths.localDirectory);

                            hashSize = itemForUpdate.size();
                            if (itemForUpdate != null && hashSize > 0) {
                                TemplateRepository tr = new TemplateRepository(
                                        TemplatePaths.getLocalTemplates(), itemForUpdate);
                            }
                        }
                    }

                    /***********************************
                     * MASK FILE UPDATES
                     **********************************/
                    itemForUpdate = null;
                    // Reset so the mask pass starts without the template results.
                    hashSize = 0;
                    MaskFileManager maskManager = new MaskFileManager(mainFrame);
                    // Same two-step rule as the templates: first reconcile an existing local mask
                    // file, then handle a missing one.
                    if (maskManager.fileExists(MaskFilePaths.getLocalMaskFile())) {

                        // Equal counts (modes 0 and 1) lead to a server-versus-priority comparison
                        // using mode 2; otherwise server-versus-local using mode 0.
                        if (maskManager.countMasks(MaskFilePaths.getLocalMaskFile(), 0) ==
                                maskManager.countMasks(MaskFilePaths.getPriorityMaskFile(), 1)) {
                            itemForUpdate = maskManager.compareMasks(
                                    MaskFilePaths.getServerMaskFile(),
                                    MaskFilePaths.getPriorityMaskFile(), 2);
                        } else {
                            itemForUpdate = maskManager.compareMasks(
                                    MaskFilePaths.getServerMaskFile(),
                                    MaskFilePaths.getLocalMaskFile(), 0);
                        }

                        hashSize = itemForUpdate.size();
                        if (itemForUpdate != null && hashSize > 0) {
                            maskManager.pruneStaleMasks(itemForUpdate);
                        }
                    }

                    // retrieve the template masks directories if necessary
                    if (!maskManager.fileExists(MaskFilePaths.getLocalMaskFile())) {
                        if (maskManager.countNumericDirectories(MaskFilePaths.localDirectory) == 0) {
                            itemForUpdate = maskManager.compareMasks(
                                    MaskFilePaths.getServerMaskFile(),
                                    MaskFilePaths.getLocalMaskFile(), 0);

                            hashSize = itemForUpdate.size();
                            if (itemForUpdate != null && hashSize > 0) {
                                maskManager.pruneStaleMasks(itemForUpdate);
                            }
                        } else{
                            // Masks use listDirectoryNames where templates use collectPending; the
                            // result is given, together with the local mask file path, to a
                            // TemplateRepository constructor.
                            itemForUpdate = maskManager.listDirectoryNames(MaskFilePaths.localDirectory);

                            hashSize = itemForUpdate.size();
                            if (itemForUpdate != null && hashSize > 0) {
                                TemplateRepository tr = new TemplateRepository(
                                        MaskFilePaths.getLocalMaskFile(), itemForUpdate);
                            }
                        }
                    }
                }
            }
        });
        // Minimum priority lets the user interface start up without competing with the network and
        // file checks.
        updateThread.setPriority(Thread.MIN_PRIORITY);
        updateThread.start();
    }

    /********************** USER-CALLED *********************************************************/
    public void checkForUpdates() {
        // User-triggered check on a new thread. It waits for a connection, shows a non-modal
        // "Checking" dialog while fetching, and then reports an error, reports that nothing is
        // needed, or opens the prompt.
        new Thread(new Runnable() {

            public void run() {
                // Tells WebUpdatePrompt that the user asked for this check, so the prompt appears
                // without the focus wait.
                checkingUpdates = true;
                int retryCount = 0;
                String message = "";
                // Wait cursor only while the blocking connectivity test runs.
                mainFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                boolean goodConnection = ConnectionChecker.isConnected();
                mainFrame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                boolean gotOutOfLoop = false;
                // The options array is {"Cancel", "OK"}, so a result of 0 is Cancel, which ends
                // the loop and returns. OK (1) and closing the dialog (CLOSED_OPTION, -1) both
                // take the else branch and test the connection again.
                while (!goodConnection) {
                    message = "<html>Please make sure you are connected to the Internet and "
                            + "<p>then press \"OK\"."
                            + "<p><p>If you feel that you have received this message in error please "
                            + "<p>check to see if your firewall is blocking the connection, then "
                            + "<p>restart the program.";
                    String[] options = new String[]{"Cancel", "OK"};

                    int rslt = JOptionPane.showOptionDialog(mainFrame, message,
                            "Connect to Internet", JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                    if (rslt == 0) {
                        gotOutOfLoop = true;
                        goodConnection = true;
                    } else {
                        mainFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                        goodConnection = ConnectionChecker.isConnected();
                        mainFrame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    }
                }
                if (gotOutOfLoop) {
                    return;
                }

                // A non-modal dialog: setVisible returns at once, so this thread goes on to fetch
                // while the message stays on screen.
                createProgressDialog(false);
                if (progressDialog != null) {
                    progressDialog.getContentPane().add(new JLabel("<html>"
                            + "<font size=+1>  Checking for updates. Please wait..."));
                    progressDialog.setVisible(true);
                }

                ArrayList updateElements = null;
                String errorMessage = "";
                boolean hadError = false;
                // FileNotFoundException leaves hadError false and updateElements null, so it ends
                // in the "No update necessary" message. Any other exception shows its text in the
                // error dialog.
                try {
                    updateElements = fetchUpdateList();
                } catch (FileNotFoundException fnf) {
                    fnf.printStackTrace();
                } catch (Exception ex) {
                    hadError = true;
                    errorMessage = ex.toString();
                    ex.printStackTrace();
                }
                // Disposed before any result dialog appears; it is set to null so later code does
                // not reuse it.
                if (progressDialog != null) {
                    progressDialog.dispose();
                    progressDialog = null;
                }
                if (hadError) {
                    String msg = "<html>"
                            + "PLEASE NOTE: There was an error when checking for updates. Please make sure you are logged "
                            + "<p>into this computer as a user who has permissions to modify program files (the computer's "
                            + "<p>administrator). If this problem persists, please report the following error to Acme Imaging :"
                            + "<p><p>"
                            + errorMessage;
                    DialogUtils.showMessage(mainFrame, msg, "Error Checking For Updates",
                            JOptionPane.WARNING_MESSAGE);
                } else if (updateElements == null) {
                    message = "<html>No update necessary. You have the most current version!";
                    DialogUtils.showMessage(mainFrame, message, "No update necessary",
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    // A cancel earlier on this manager leaves proceed false, and then no prompt
                    // appears.
                    if (proceed) {
                        runDownloadThread(updateElements);
                    }
                }
            }
        }).start();
    }

    /**
     * Fetches the album updates listed on the server and installs the downloaded albums.
     */
    private void processPendingUpdates() {
        // Offline mode skips every server access at startup.
        if (AppSettings.isOffline()) {
            return;
        }
        File appDataDir = AppSettings.getDataDir();
        if (appDataDir == null) {
            return;
        }
        // The album log and the album downloads use the data directory, because no lab is resolved
        // at this point.
        this.updateLogFile = new File(appDataDir, UpdateManager.UPDATE_LOG_NAME);
        ArrayList pendingFiles = new ArrayList();
        try {
            // Fills pendingFiles with the outdated album entries; the description it downloads
            // goes into the descriptionHtml field and is not shown by this path.
            collectLabUpdates(pendingFiles, "");
            if (pendingFiles.size() > 0) {
                // Installs the albums right away, without a prompt. Exceptions are only printed,
                // so startUpdate goes on to the normal check.
                moveDownloadedAlbums(pendingFiles);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the outdated entries for the current lab, or null when none are found or the lab has
     * no directory. Without a selected lab it uses the first entry of the registry's lab list.
     * Download errors propagate to the caller.
     */
    public ArrayList fetchUpdateList() throws Exception {
        // check to see if the user has selected a lab
        Lab currentLab = mainFrame.getCurrentLab();
        if (currentLab == null) {
            // the current lab is not set yet
            // so get the default lab
            currentLab = (Lab) LabRegistry.getInstance().getLabList().get(0);
        }
        // each lab wil have its own log
        File labAreaDir = AppSettings.getLabDirectory(currentLab);
        ArrayList updateElements = null;
        if (labAreaDir == null) {
            return null;
        } else {
            // Each lab directory gets its own UPDATE_LOG, so the temporary downloads also land
            // there.
            updateLogFile = new File(labAreaDir, UPDATE_LOG_NAME);
        }
        // Get the update log
        downloadUpdateLog();
        // Get new update file paths
        updateElements = parseUpdateLog();
        // if there are things to update
        // so we remove the update log
        if (updateElements != null && updateElements.size() != 0) {
            // The log is deleted once it has produced entries. An empty list is turned into null,
            // which is the single "nothing to do" value that startUpdate and checkForUpdates test
            // for.
            FileUtils.deleteFile(updateLogFile);
        } else {
            updateElements = null;
        }
        return updateElements;
    }

    /**
     * The prompt gets its own thread because WebUpdatePrompt may sleep until the main window has
     * focus.
     */
    private void runDownloadThread(ArrayList updateElements) {
        Thread downloadPrompt = new Thread(new WebUpdatePrompt(this, updateElements));
        downloadPrompt.start();
    }

    /**
     * Collects the entries to install from up to three sources: the main log, then the lab catalog
     * (local .lab files in trial mode, otherwise the server catalog of the current lab), then the
     * album log in trial mode outside a first-time update. It also fills descriptionHtml,
     * urgencyLevel and downloadSizeText. The returned list is never null; it is empty when there
     * is no log, the log cannot be parsed, or nothing is outdated.
     */
    public ArrayList parseUpdateLog() {
        ArrayList updateElements = new ArrayList();

        // Without a known log location there is nothing to parse; the description and size fields
        // keep their earlier values.
        if (updateLogFile == null) {
            return updateElements;
        }
        Document doc = null;
        try {
            doc = XmlUtils.parseXml(updateLogFile);
        } catch (Exception ex) {
            System.err.println("There was an error opening up the update xml log " + ex);
            return updateElements;
        }
        if (doc == null) {
            return updateElements;
        }
        // Get the important children nodes, based on XML tags
        NodeList updateFileNodes = doc.getElementsByTagName(UpdateManager.UPDATE_FILE_TAG);

        // Get the appropriate OS
        String os = AppSettings.isMac ? OS_MACINTOSH : OS_WINDOWS;
        // Loop through the <update-file> nodes, only consider downloads that
        // apply to the current user's OS.
        if (!AppSettings.isOffline()) {
            // Main-log entries are considered only when not offline; the lab and album sources
            // below do their own checks.
            for (int i = 0; i < updateFileNodes.getLength(); i++) {
                Node childNode = updateFileNodes.item(i);
                if (childNode instanceof Element) {
                    Element child = (Element) childNode;
                    String fileOs = XmlUtils.getElementText(child, UpdateManager.OS_TAG);
                    // select the elements where the entry os equals the system os or the all catalog
                    if (os.equalsIgnoreCase(fileOs) || UpdateManager.OS_ALL.equalsIgnoreCase(fileOs)) {
                        // The same five fields are read for every source; a missing element gives
                        // whatever XmlUtils.getElementText returns for it.
                        String fileName = XmlUtils.getElementText(child, UpdateManager.FILE_NAME_TAG);
                        String serverVersion = XmlUtils.getElementText(child, UpdateManager.VERSION_TAG);
                        String location = XmlUtils.getElementText(child, UpdateManager.FILE_LOCATION_TAG);
                        String labId = XmlUtils.getElementText(child, UpdateManager.LAB_ID_TAG);
                        // The DOM element itself is kept in the list; the install code later reads
                        // download-path, location, unzip and lab-id from it.
                        if (isFileOutdated(fileName, location, serverVersion, labId)) { // add this element to the update files
                            String updateFilePath = XmlUtils.getElementText(child, UpdateManager.DOWNLOAD_PATH_TAG);
                            addDownloadSize(updateFilePath);
                            updateElements.add(child);
                        }
                    }
                }
            }
        }
        // get the description from the description file
        this.descriptionHtml = "<html>";
        // The server's description fragment is downloaded only when the main log added at least
        // one entry.
        if (updateElements.size() > 0) {
            String download = XmlUtils.getRootElementText(doc, DESCRIPTION_TAG);
            String retDescriptionHtml = downloadDescription(download);
            if (retDescriptionHtml != null) {
                descriptionHtml += retDescriptionHtml; // it's already html!
            }
        }
        // Get the urgency value
        urgencyLevel = XmlUtils.getRootElementText(doc, URGENCY_TAG);
        // Trial mode checks the .lab files on disk; other modes download the catalog of the
        // current lab. Without a main window neither runs.
        if (mainFrame != null && mainFrame.isTrialMode()) {// in trial mode, check the local lab files
            collectLocalLabUpdates(updateElements);
        } else if (mainFrame != null) {
            // get the collection of update files depending on the current lab
            Document labLog = fetchLocalLabLog();
            // fetchLocalLabLog returns null without a current lab, offline, or when the download
            // fails; the lab step is then skipped.
            if (labLog != null) {
                NodeList labNodes = labLog.getElementsByTagName(UpdateManager.UPDATE_FILE_TAG);
                if (labNodes != null) {
                    int labListSize = 0;
                    for (int labCounter = 0; labCounter < labNodes.getLength(); labCounter++) {
                        Node childNode = labNodes.item(labCounter);
                        if (childNode instanceof Element) {
                            Element child = (Element) childNode;
                            String fileOs = XmlUtils.getElementText(child, UpdateManager.OS_TAG);
                            if (os.equalsIgnoreCase(fileOs) || UpdateManager.OS_ALL.equalsIgnoreCase(fileOs)) {
                                String fileName = XmlUtils.getElementText(child, UpdateManager.FILE_NAME_TAG);
                                String serverVersion = XmlUtils.getElementText(child, UpdateManager.VERSION_TAG);
                                String location = XmlUtils.getElementText(child, UpdateManager.FILE_LOCATION_TAG);
                                String labId = XmlUtils.getElementText(child, UpdateManager.LAB_ID_TAG);
                                if (isFileOutdated(fileName, location, serverVersion, labId)) { // add this element to the update files
                                    labListSize++;
                                    String updateFilePath = XmlUtils.getElementText(child, UpdateManager.DOWNLOAD_PATH_TAG);
                                    addDownloadSize(updateFilePath);
                                    updateElements.add(child);
                                }
                            }
                        }
                    }
                    // labListSize counts only this catalog's additions, so its description is
                    // appended only when it contributed something.
                    if (labListSize > 0) {
                        String download = XmlUtils.getRootElementText(labLog, DESCRIPTION_TAG);
                        String retDescriptionHtml = downloadDescription(download);
                        if (retDescriptionHtml != null) {
                            descriptionHtml += retDescriptionHtml; // it's already html!
                        }
                    }
                }
            }
        }
        // Reads trial mode from ImageMain.instance rather than mainFrame. While
        // webUpdateInProgress is set, albums are left out of the first-time update.
        if (ImageMain.instance.isTrialMode() && !webUpdateInProgress) {// in trial mode and not in a web update, check the album updates
            collectLabUpdates(updateElements, descriptionHtml);
        }

        // Get the total size of all of the downloads
        if (updateElements.size() > 0) {
            // The division is done on ints before the conversion to double. For example, 2,345,678
            // bytes / 1000 = 2345, so d = 2345.0; that is above 1000, so d = 2.345 and the text is
            // "2.3M". For 456,789 bytes, d = 456.0 and the text is "456K".
            double d = this.totalDownloadSize / 1000;
            String size = String.valueOf(d);
            String printout;
            // Exactly 1000.0 stays on the K branch and shows as "1000K".
            if (d > 1000) {
                d = d / 1000;
                size = String.valueOf(d);
                printout = size.substring(0, size.indexOf(".") + 2) + "M";
            } else {
                printout = size.substring(0, size.indexOf(".")) + "K";
            }
            this.downloadSizeText = "<html><b>Total download size: " + printout;
        }

        return updateElements;
    }

    /**
     * Adds the outdated album update files listed on the server to the given list.
     */
    private void collectLabUpdates(ArrayList updateElements, String descriptionHtml) {
        // Get the appropriate OS
        String os = AppSettings.isMac ? OS_MACINTOSH : OS_WINDOWS;
        // get the collection of album update files
        Document albLog = fetchAlbumLog();
        // fetchAlbumLog returns null when album updates are disabled or the download fails; the
        // list is then left as it was.
        if (albLog != null) {
            NodeList albNodes = albLog.getElementsByTagName(UpdateManager.UPDATE_FILE_TAG);
            if (albNodes != null) {
                // Counts this log's additions so the album description is downloaded only when
                // something was added.
                int size = 0;
                for (int i = 0; i < albNodes.getLength(); i++) {
                    Node childNode = albNodes.item(i);
                    if (childNode instanceof Element) {
                        Element child = (Element) childNode;

                        String fileOs = XmlUtils.getElementText(child, UpdateManager.OS_TAG);
                        if (os.equalsIgnoreCase(fileOs) || UpdateManager.OS_ALL.equalsIgnoreCase(fileOs)) {
                            String fileName = XmlUtils.getElementText(child, UpdateManager.FILE_NAME_TAG);
                            String serverVersion = XmlUtils.getElementText(child, UpdateManager.VERSION_TAG);
                            String location = XmlUtils.getElementText(child, UpdateManager.FILE_LOCATION_TAG);
                            String labId = XmlUtils.getElementText(child, UpdateManager.LAB_ID_TAG);
                            if (isFileOutdated(fileName, location, serverVersion, labId)) { // add this element to the update files
                                size++;
                                String updateFilePath = XmlUtils.getElementText(child, UpdateManager.DOWNLOAD_PATH_TAG);
                                addDownloadSize(updateFilePath);
                                updateElements.add(child);
                            }
                        }
                    }
                }

                if (size > 0) {
                    String download = XmlUtils.getRootElementText(albLog, DESCRIPTION_TAG);
                    String retDescriptionHtml = downloadDescription(download);
                    if (retDescriptionHtml != null) {
                        this.descriptionHtml += retDescriptionHtml; // it's already html!
                    }
                }
            }
        }
    }

    /**
     * Looks for .lab files in the labs directory and processes the one whose lab-id matches the
     * current lab. It downloads that lab's catalog and adds the outdated entries. Each file has
     * its own try, so an unreadable file is printed and the scan moves on.
     */
    public void collectLocalLabUpdates(ArrayList updateElements) {
        Document aDoc = null;
        // Get the appropriate OS
        String os = AppSettings.isMac ? OS_MACINTOSH : OS_WINDOWS;
        FilenameFilter labLiteFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".lab");
            }
        };
        // The filter accepts names ending in ".lab", matched case-sensitively.
        File[] labFiles = AppSettings.getLabsDir().listFiles(labLiteFilter);
        int labFilesLen = labFiles.length;
        for (int mm = 0; mm < labFilesLen; mm++) {
            try {
                // The current lab is read again for each file; without one, no file is processed.
                Lab currentLab = ImageMain.instance.getCurrentLab();
                if (currentLab != null) {
                    String currentId = currentLab.getLabId();
                    Document labDoc = XmlUtils.parseXml(labFiles[mm]);
                    String docLabId = XmlUtils.getRootElementText(labDoc, UpdateManager.LAB_ID_TAG);
                    // currentId is the receiver here, so a lab without an id fails inside the try
                    // and is reported for that file.
                    if (currentId.equals(docLabId)) {
                        String labId = docLabId;
                        Document labCatalog = fetchLabCatalog(labId);
                        NodeList labNodes = labCatalog.getElementsByTagName(UpdateManager.UPDATE_FILE_TAG);
                        int numUpdateElements = labNodes.getLength();
                        for (int i = 0; i < numUpdateElements; i++) {
                            if (labNodes.item(i) instanceof Element) {
                                Element child = (Element) labNodes.item(i);
                                String fileOs = XmlUtils.getElementText(child, UpdateManager.OS_TAG);
                                if (os.equalsIgnoreCase(fileOs) || UpdateManager.OS_ALL.equalsIgnoreCase(fileOs)) {
                                    String fileName = XmlUtils.getElementText(child, UpdateManager.FILE_NAME_TAG);
                                    String location = XmlUtils.getElementText(child, UpdateManager.FILE_LOCATION_TAG);
                                    String serverPath = XmlUtils.getElementText(child, UpdateManager.DOWNLOAD_PATH_TAG);
                                    String serverVersion = XmlUtils.getElementText(child, UpdateManager.VERSION_TAG);
                                    // Entries aimed at lab-settings-dir are sent to the lab's own
                                    // file: for lab "42" the name becomes "42.lab" in
                                    // lab-lite-dir. The new location is written back into the
                                    // element so the installer uses it.
                                    if (location.equalsIgnoreCase("lab-settings-dir")) {
                                        fileName = labId + ".lab";
                                        location = "lab-lite-dir";
                                    }
                                    if (isFileOutdated(fileName, location, serverVersion, labId)) { // add this element to the update files
                                        // Unlike the other sources, the description is downloaded
                                        // again for each added entry, so a catalog with three
                                        // outdated files appends its fragment three times.
                                        String retDescription = XmlUtils.getRootElementText(labCatalog, DESCRIPTION_TAG);
                                        XmlUtils.setElementText(child, UpdateManager.FILE_LOCATION_TAG, location);
                                        addDownloadSize(serverPath);
                                        updateElements.add(child);
                                        // get the description
                                        retDescription = downloadDescription(retDescription);
                                        if (retDescription != null) {
                                            descriptionHtml += retDescription;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                System.err.println("Invalid lab xml file!: " + labFiles[mm].getAbsolutePath() + " " + ex);
            }
        }
    }

    /**
     * Builds the per-lab catalog URL with the same query parameters as the main log and downloads
     * it. It returns null in offline mode or when the download or parse throws.
     */
    private Document fetchLabCatalog(String labId) {
        Document aDoc = null;
        if (!ImageMain.offlineMode) {
            String url = AppSettings.updateServerUrl + "updates/labs/" + labId + "/" + "update_log.php";
            // the lid parameter (lab id)
            url += "?uid=" + getRegistrationId()
                    + "&version=" + getVersionParam()
                    + "&build=" + getBuildParam()
                    + "&os=" + getOsCode()
                    + "&lid=" + labId;
            try {
                aDoc = downloadXmlDocument(url);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return aDoc;
    }

    /**
     * Returns null when there is no main window or no current lab, and otherwise the server
     * catalog of the current lab.
     */
    private Document fetchLocalLabLog() {
        if (mainFrame == null) {
            return null;
        }
        Lab currentLab = mainFrame.getCurrentLab();
        if (currentLab == null) {
            return null;
        }
        String labId = currentLab.getLabId();
        return fetchLabCatalog(labId);
    }

    /**
     * Returns null unless album updates are enabled. The server is sent the names of the installed
     * album directories as alcos: each name is URL-encoded and the names are joined by "|*|", so
     * folders "A" and "B C" give "A|*|B+C". Plain files in the albums directory are ignored.
     */
    private Document fetchAlbumLog() {
        Document aDoc = null;
        if (ImageMain.albumUpdatesEnabled) {
            // check to see if the user has selected a lab
            Lab currentLab = mainFrame.getCurrentLab();
            String labId = "";
            if (currentLab != null) {
                labId = currentLab.getLabId();
            }
            // File path and update log
            String url = AppSettings.updateServerUrl + "updates/albums/update_log.php";
            // add the uid parameter (registration id)
            url += "?uid=" + getRegistrationId()
                    + "&version=" + getVersionParam()
                    + "&build=" + getBuildParam()
                    + "&os=" + getOsCode()
                    + "&lid=" + labId;

            StringBuffer albumsOwned = new StringBuffer();
            File albumsDir = new File(AppSettings.getAlbumsDir().getAbsolutePath());
            File[] files = albumsDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // A separator goes before every name except the first, so a single folder is
                    // sent without one.
                    if (!"".equals(albumsOwned.toString())) {
                        albumsOwned.append("|*|");
                    }
                    albumsOwned.append(urlEncode(files[i].getName()));
                }
            }
            // the alcos parameter (albums you own list)
            url += "&alcos=" + albumsOwned.toString();
            try {
                aDoc = downloadXmlDocument(url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return aDoc;
    }

    /**
     * Downloads the XML document at the given url and parses it.
     *
     * @return the parsed document.
     */
    private Document downloadXmlDocument(String url)
            throws Exception {
        // the downloaded document is stored next to the update log and removed after parsing
        URL downloadUrl = new URL(url);
        // A directory is needed for the temporary copy: when no log file is set yet, the data
        // directory is used, and without it the method returns null.
        if (updateLogFile == null) {
            File appDataDir = AppSettings.getDataDir();
            if (appDataDir == null) {
                return null;
            }
            updateLogFile = new File(appDataDir, UPDATE_LOG_NAME);
        }
        // Fixed name next to the update log; the finally below deletes it whether or not the parse
        // succeeded.
        File labXmlFile = new File(updateLogFile.getParentFile(), "remote_update_log");
        downloadWithRetries(downloadUrl, labXmlFile, 3, null);
        Document labXmlDoc = null;
        try {
            labXmlDoc = XmlUtils.parseXml(labXmlFile);
        } catch (Exception ex) {
            // Parse errors are rethrown as a plain Exception, which fetchLabCatalog and
            // fetchAlbumLog catch and turn into a null document.
            throw new Exception("Error parsing lab catalog version xml: " + ex);
        } finally {
            FileUtils.deleteFile(labXmlFile);
        }
        return labXmlDoc;
    }

    /**
     * Adds the content length of the file at the given url to the total download size.
     */
    private void addDownloadSize(String filePath) {
        // Opens a connection only to read the Content-Length header, and the body is not read. A
        // bad URL or an unreachable host is printed and adds nothing.
        try {
            URL url = new URL(filePath);
            URLConnection urlConnection = url.openConnection();
            this.totalDownloadSize += urlConnection.getContentLength();
        } catch (Exception ex) {
            System.err.println(" error getting the size of a file to download " + ex);
        }
    }

    /**
     * Downloads the update description and returns its contents.
     */
    private String downloadDescription(String fileUrl) {
        // Downloads the description (three attempts) to "description" beside the update log, joins
        // its lines with no separator, deletes the file and returns the text. It returns null for
        // a malformed or null URL, a failed download, no log location, or a read error.
        try {
            URL downloadPath = new URL(fileUrl);
            File downloadDest = new File(updateLogFile.getParentFile(), "description");
            boolean hadSuccess = downloadWithRetries(downloadPath, downloadDest, 3, null);
            if (hadSuccess) {
                FileReader fs = new FileReader(downloadDest);
                BufferedReader bufReader = new BufferedReader(fs);
                String s = "";
                String line;
                line = bufReader.readLine();
                while (line != null) {
                    // readLine drops line breaks, so the lines are glued together; the content is
                    // shown as HTML, where the breaks do not matter.
                    s += line;
                    line = bufReader.readLine();
                }
                try {
                    bufReader.close();
                    fs.close();
                } catch (Exception ex) {
                    System.err.println(" could not close input streams from reading the description of the updates " + ex);
                }
                // Runs only on the success path; after a read error the description file is left
                // in place.
                FileUtils.deleteFile(downloadDest);
                return s;
            }
        } catch (Exception ex) {
            System.err.println(" the error in downloading the description is " + ex);
        }
        return null;
    }

    /**
     * @return true if the version on the server is newer than
     * the one in the local .log file.
     */
    private boolean isFileOutdated(String fileName, String location, String serverVersion, String labId) {
        File localDir;
        if ("lab-templates-dir".equals(location)) {
            localDir = AppSettings.getLabTemplatesDir(labId);
        } else {
            localDir = AppSettings.getDirectoryFor(location);
        }
        // A location that AppSettings does not map to a directory is never reported as outdated.
        if (localDir == null) {
            return false;
        }
        File updateLog = new File(localDir, fileName + ".log");
        if ("lab-templates-dir".equals(location)) {
            updateLog = new File(localDir.getParentFile(), localDir.getName() + ".log");
        }
        // No log means the file was never installed by an update, so it counts as outdated.
        if (!updateLog.exists()) {
            return true;
        }
        // Each line is treated as a version and the highest is kept, e.g. the lines "1.2" and
        // "1.10" give "1.10". A pair that cannot be parsed yields null, which resets the running
        // value, so only the lines after a bad line count. Blank lines are skipped by
        // newerVersion.
        String localVersion = null;
        String line;
        try {
            FileReader fs = new FileReader(updateLog);
            BufferedReader bufReader = new BufferedReader(fs);
            line = bufReader.readLine();
            while (line != null) {
                line = line.trim();
                localVersion = newerVersion(localVersion, line);
                if (localVersion != null) {
                    localVersion = localVersion.trim(); // gets newest version of local updates
                }
                line = bufReader.readLine();
            }
            bufReader.close();
            fs.close();
        } catch (Exception ex) {
            System.err.println(" THERE WAS AN ERROR reading a log of a local file version " + ex);
        }
        // Outdated means the comparison picks a string different from the local one. With local
        // "1.2" and server "1.3" the newest is "1.3", so the result is true; with server "1.2" it
        // is false. A server "1.2.0" against a local "1.2" also counts as newer.
        String newestVersion = newerVersion(localVersion, serverVersion);
        if (newestVersion == null) {
            return false;
        }
        // A log that yielded no version, or a server version that cannot be compared, ends as "not
        // outdated".
        if (localVersion == null) {
            return false;
        }
        return !newestVersion.trim().equals(localVersion.trim());
    }

    /**
     * Given two strings containing version numbers, this returns the newer version.
     * The strings are either completely numeric or numeric separated by periods. The
     * number at each position when compared, represents the rank of that particular
     * version.
     *
     * @param versionA The first version number as a string
     * @param versionB The second version number as a string
     * @return Either versionA or versionB depending on which one is newer. If they are
     * the same, it returns versionB, or null if a part cannot be parsed as a number
     */
    private String newerVersion(String versionA, String versionB) {
        // Null or empty text on either side returns the other side without any parsing, so two
        // nulls give null.
        if (versionA == null) {
            return versionB;
        }
        if (versionB == null) {
            return versionA;
        }
        if (versionA.equals("")) {
            return versionB;
        }
        if (versionB.equals("")) {
            return versionA;
        }
        // Compares the dot-separated fields numerically from left to right, and the first
        // differing field decides: "1.10" against "1.9" gives 10 > 9, so "1.10". When one side
        // runs out of fields first, the longer one wins, so "1.2" against "1.2.0" gives "1.2.0".
        StringTokenizer aTokens = new StringTokenizer(versionA, ".");
        StringTokenizer bTokens = new StringTokenizer(versionB, ".");
        while (aTokens.hasMoreTokens() || bTokens.hasMoreTokens()) {
            if (!aTokens.hasMoreTokens()) {
                return versionB;
            }
            if (!bTokens.hasMoreTokens()) {
                return versionA;
            }
            String aNumberStr = aTokens.nextToken();
            String bNumberStr = bTokens.nextToken();
            int aNumber = -1;
            int bNumber = -1;
            // Any field that is not an integer, such as "2b" in "1.2b", makes the whole comparison
            // return null.
            try {
                aNumber = Integer.parseInt(aNumberStr);
                bNumber = Integer.parseInt(bNumberStr);
            } catch (Exception ex) {
                System.err.println(" THERE was an error trying to parse a version in the update functionality " + ex);
                return null;
            }
            if (aNumber > bNumber || bNumber == -1) {
                return versionA;
            }
            if (aNumber < bNumber || aNumber == -1) {
                return versionB;
            }
        }
        // All fields equal: the second argument is returned, which for isFileOutdated is the
        // server string.
        return versionB;
    }

    /**
     * @return the current user's registration id, or an empty string if there is none.
     */
    private String getRegistrationId() {
        String id = Registration.getPhotographerId();
        return (id == null ? "" : id);
    }

    private String getBuildParam() {
        // Build and version are URL-encoded so that spaces or symbols in them do not break the
        // query string.
        return urlEncode(ImageMain.build);
    }

    private String getVersionParam() {
        return urlEncode(ImageMain.version);
    }

    /**
     * If UTF-8 is reported as unsupported, the text is returned without encoding.
     */
    private String urlEncode(String str) {
        String encoded = str;
        try {
            encoded = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * One of the query parameters is the numeric OS code: 2 for mac, 1 otherwise.
     */
    private String getOsCode() {
        return (AppSettings.isMac ? "2" : "1");
    }

    /************************ DOWNLOADING THE UPDATE LOG ********************************************/
    private void downloadUpdateLog() throws Exception {
        // check to see if the user has selected a lab
        Lab currentLab = mainFrame.getCurrentLab();
        // Without a selected lab, the lid parameter is sent with an empty value.
        String labId = "";
        if (currentLab != null) {
            labId = currentLab.getLabId();
        }
        // File path and update log
        String logUrl = null;
        // The main log URL is Downloader.BASE_URL followed by the shared query: uid, version,
        // build, os code ("2" on Mac, "1" otherwise) and lid.
        logUrl = Downloader.BASE_URL;
        // add the uid parameter (registration id)
        logUrl += "?uid=" + getRegistrationId()
                + "&version=" + getVersionParam()
                + "&build=" + getBuildParam()
                + "&os=" + getOsCode()
                + "&lid=" + labId;
        URL logDownloadPath = null;
        try {
            // A malformed URL is rethrown as an IOException, so checkForUpdates shows it in the
            // error dialog instead of "no update".
            logDownloadPath = new URL(logUrl);
        } catch (MalformedURLException ex) {
            IOException ioEx = new IOException(" BAD URL in web update " + ex);
            ex.printStackTrace();
            throw ioEx;
        }
        // Download the file to the update log location
        if (!downloadWithRetries(logDownloadPath, updateLogFile, 1, null)) {
            // One attempt only. A failure throws, which startUpdate prints and checkForUpdates
            // reports as an error.
            throw new IOException(" could not download the update log");
        }
    }

    /**
     * Downloads the url to the given file, trying up to the given number of times.
     *
     * @return download status.
     */
    private boolean downloadWithRetries(URL downloadPath, File downloadDest, int tries, ProgressView progressView)
            throws Exception {

        // Stops at the first success. A tries value of zero or less returns false without any
        // download, and an exception from Downloader.download is not retried but propagates at
        // once.
        for (int ii = 0; ii < tries; ii++) {
            boolean success = Downloader.download(downloadPath, downloadDest, progressView);
            if (success) {
                return success;
            }
        }
        return false;
    }

    /********************** UPDATING THE FILES **************************************************/
    private void moveDownloadedAlbums(ArrayList albumList) throws Exception {
        // Startup installer for the album entries found by collectLabUpdates. Each entry is
        // downloaded to "<name>.tmp" in its location directory, and entries for album-co-dir are
        // unpacked by replaceAlbum. An exception, such as a bad URL, stops the loop and reaches
        // processPendingUpdates.
        int numAlbumElements = albumList.size();
        for (int mm = 0; mm < numAlbumElements; mm++) {
            Element child = (Element) albumList.get(mm);
            if (child != null) {
                String fileName = XmlUtils.getElementText(child, UpdateManager.FILE_NAME_TAG);
                String serverVersion = XmlUtils.getElementText(child, UpdateManager.VERSION_TAG);
                String location = XmlUtils.getElementText(child, UpdateManager.FILE_LOCATION_TAG);
                String filePath = XmlUtils.getElementText(child, UpdateManager.DOWNLOAD_PATH_TAG);
                //set the local destination directory
                File localDestinationDir = FileUtils.ensureDirectory(AppSettings.getDirectoryFor(location));
                if (localDestinationDir != null) {
                    File downloadedFile = new File(localDestinationDir, fileName + TEMP_SUFFIX);
                    boolean success = downloadWithRetries(new URL(filePath), downloadedFile, 3, null);
                    // if the download is successful
                    if (success) {
                        File localDestination = new File(localDestinationDir, fileName);
                        // Only album-co-dir entries are installed on this path.
                        if (location.equals("album-co-dir")) {
                            // if it is the album file replace the album company directory and unzip the album zip in the appropriate place
                            replaceAlbum(downloadedFile, localDestination, serverVersion);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after the user accepts the prompt. It builds a modal progress dialog with a bar and a
     * Cancel button, downloads and installs on a maximum-priority worker, and then restarts or
     * reports. The final setVisible blocks the caller until the worker or Cancel disposes the
     * dialog.
     */
    private void downloadAndInstall(final ArrayList updateElements) {
        createProgressDialog(true);
        final ProgressDialog2 progressBar = new ProgressDialog2(progressDialog, 1, ImageMain.instance.getBounds());
        // filePaths maps each downloaded temp file to the file it will replace, and versions maps
        // that destination to its server version; both are used after the loop. filePaths is
        // locked because Cancel deletes its temp files from the event thread while the worker may
        // still be adding.
        final HashMap filePaths = new HashMap();
        final HashMap versions = new HashMap();
        progressBar.setStringPainted(true);
        progressDialog.getContentPane().add(progressBar);
        // Each element is handled in list order. Results are tracked by kind: unzip
        // (jarInstalled), lab zip, album and templates, plus any failure, and these flags choose
        // the final action.
        Thread downloadThread = new Thread() {

            public void run() {
                boolean hadFailure = false;
                boolean albumInstalled = false;
                boolean zipInstalled = false;
                boolean jarInstalled = false;
                boolean templateInstalled = false;
                // Loop through the <update-file> nodes
                int numUpdateElements = updateElements.size();
                for (int kk = 0; kk < numUpdateElements; kk++) {
                    Element child = (Element) updateElements.get(kk);
                    if (child != null) {
                        String fileName = XmlUtils.getElementText(child, UpdateManager.FILE_NAME_TAG);
                        String serverVersion = XmlUtils.getElementText(child, UpdateManager.VERSION_TAG);
                        String location = XmlUtils.getElementText(child, UpdateManager.FILE_LOCATION_TAG);
                        String filePath = XmlUtils.getElementText(child, UpdateManager.DOWNLOAD_PATH_TAG);
                        String labId = XmlUtils.getElementText(child, UpdateManager.LAB_ID_TAG);
                        // Only the first unzip child is read. DOM getAttribute returns "" for a
                        // missing attribute, and that is turned into null below.
                        NodeList unzipList = child.getElementsByTagName(UpdateManager.UNZIP_TAG);
                        String unzipNow = null;
                        String alternateUnzipLocation = null;
                        String unzipCondition = null;
                        boolean keepUpdateFile = false;
                        String keepFileText = "";
                        if (unzipList.getLength() > 0) {
                            Element unzipElement = (Element) unzipList.item(0);
                            unzipNow = XmlUtils.getText(unzipElement);
                            alternateUnzipLocation = unzipElement.getAttribute(LOCATION_TAG);
                            unzipCondition = unzipElement.getAttribute(CONDITION_TAG);
                            if (alternateUnzipLocation.length() == 0) {
                                alternateUnzipLocation = null;
                            }
                            if (unzipCondition.length() == 0) {
                                unzipCondition = null;
                            }
                            keepFileText = unzipElement.getAttribute(KEEP_FILE_TAG);
                            // keep-file defaults to false, so zips are deleted after unzipping
                            // unless it says "true".
                            keepUpdateFile = keepFileText != null && keepFileText.equalsIgnoreCase("true");
                        }
                        // The bar restarts at zero for each file.
                        progressBar.setValue(0);
                        //set the local destination location
                        File localDestinationDir;
                        // Template zips go into a per-lab "LabTemp<labId>" folder under the data
                        // directory; replaceLabTemplates deletes that whole folder afterwards.
                        if (location.equals("lab-templates-dir")) {
                            localDestinationDir = FileUtils.ensureDirectory(new File(AppSettings.getDataDir(), "LabTemp" + labId));
                        } else {
                            localDestinationDir = FileUtils.ensureDirectory(AppSettings.getDirectoryFor(location));
                        }
                        if (localDestinationDir != null) {
                            // The download never overwrites the installed file directly; it goes
                            // to "<name>.tmp" in the same directory.
                            File downloadedFile = new File(localDestinationDir, fileName + TEMP_SUFFIX);
                            try {
                                // some of the files are in different directories and some are zip files and some are not
                                URL download_path = new URL(filePath);
                                boolean success = downloadWithRetries(download_path, downloadedFile, 3, progressBar);
                                // if the download is successful
                                if (success) {
                                    // Names ending in "lab.zip" (when lab zips are enabled or in
                                    // trial mode) are unpacked straight into the labs directory,
                                    // and the zip is deleted. The lab.xml inside becomes
                                    // "<labId>.lab", after the old file, lab.xml.log and the
                                    // splash image are removed.
                                    if ((ImageMain.labZipEnabled && fileName.endsWith("lab.zip")) || (ImageMain.instance.isTrialMode() && fileName.endsWith("lab.zip"))) { // we need to unzip this one file in root
                                        FileUtils fs = new FileUtils();
                                        fs.unzip(downloadedFile, AppSettings.getLabsDir(), null);
                                        FileUtils.deleteTree(downloadedFile); // now let's delete the zip file since we don't need it anymore
                                        // rename the lab.xml file as the current lab file
                                        File labLog = new File(AppSettings.getLabsDir(), "lab.xml.log");
                                        if (labLog.exists()) {
                                            labLog.delete();
                                        }
                                        File labSplashScreen = new File(AppSettings.getLabsDir(), "lab_splash_screen.gif");
                                        if (labSplashScreen.exists()) {
                                            labSplashScreen.delete();
                                        }
                                        // The existing "<labId>.lab" is deleted first because
                                        // File.renameTo may fail when the target exists.
                                        File currentLab = new File(AppSettings.getLabsDir(), labId + ".lab");
                                        if (currentLab.exists()) {
                                            currentLab.delete();
                                        }
                                        // After the rename, the version is recorded as
                                        // "<labId>.lab.log", the name isFileOutdated reads for
                                        // that lab file.
                                        File aLab = new File(AppSettings.getLabsDir(), "lab.xml");
                                        aLab.renameTo(currentLab);
                                        writeUpdateLog(currentLab, serverVersion);
                                        aLab.delete();

                                        zipInstalled = true;
                                    } else if (unzipNow != null && unzipNow.equalsIgnoreCase("true")) {
                                        File unzipDest = localDestinationDir;
                                        if (alternateUnzipLocation != null) {

                                            File altUnzipDest = AppSettings.getDirectoryFor(alternateUnzipLocation);

                                            unzipDest = altUnzipDest;
                                        }
                                        boolean unzipLoc = true;
                                        if (unzipCondition != null) {
                                            if (unzipCondition.equals("always")) {
                                                unzipLoc = true;
                                            } else if (unzipCondition.equals("location-exists")) {
                                                unzipLoc = unzipDest.exists();
                                            } else if (unzipCondition.equals("location-does-not-exist")) {
                                                unzipLoc = !unzipDest.exists();
                                            }
                                        } else {
                                            unzipLoc = true;
                                        }
                                        if (unzipLoc) { // unzip the contents of the file to the appropriate directory.
                                            FileUtils fs = new FileUtils();
                                            fs.unzip(downloadedFile, unzipDest, null);
                                        }
                                        File localDestination = new File(localDestinationDir, fileName);
                                        // Without keep-file the zip is deleted and the version is
                                        // logged at once under "<dir>/<fileName>.log". With
                                        // keep-file the zip is queued so the replacement step
                                        // copies it over "<fileName>".
                                        if (keepUpdateFile == false) { // delete the zip file and update log since we don't need them anymore
                                            FileUtils.deleteTree(downloadedFile); // now let's delete the zip file since we don't need it anymore.
                                            writeUpdateLog(localDestination, serverVersion);
                                        } else { // this is the case where we need to stash this local file in a hashtable so it can happen after the prompt and warning.
                                            synchronized (filePaths) {
                                                filePaths.put(downloadedFile, localDestination);
                                            }
                                            versions.put(localDestination, serverVersion);
                                        }
                                        // Set for every successful unzip entry, whatever the
                                        // condition decided, and it leads to the restart with
                                        // cleanup.
                                        jarInstalled = true;
                                    } else { // copy file to the appropriate directory.
                                        File localDestination = new File(localDestinationDir, fileName);
                                        // The remaining files are split three ways: albums are
                                        // swapped in now, templates are swapped in now, and
                                        // anything else is queued for replacement after the loop.
                                        if (location.equals("album-co-dir")) { // if it is the album file replace the album company directory and unzip the album zip in the appropriate place
                                            replaceAlbum(downloadedFile, localDestination, serverVersion);
                                            albumInstalled = true;
                                        } else if (location.equals("lab-templates-dir")) {// if it is the lab templates replace the lab templates directory for the indicated lab id
                                            replaceLabTemplates(downloadedFile, localDestination, serverVersion, progressBar, labId);
                                            templateInstalled = true;
                                        } else {
                                            synchronized (filePaths) {
                                                filePaths.put(downloadedFile, localDestination);
                                            }
                                            versions.put(localDestination, serverVersion);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // A failed element marks the run as failed, but the loop goes on
                                // with the next element.
                                System.err.println("COULD NOT DOWNLOAD AN UPDATE FILE" + ex);
                                ex.printStackTrace();
                                hadFailure = true;
                            }
                        }
                    }
                }
                // Disposing ends the modal wait in downloadAndInstall's caller.
                progressDialog.dispose();
                // Priority of outcomes: queued files, an unzip or a lab zip lead to the success
                // message and restart with cleanup; otherwise any failure leads to a warning;
                // otherwise albums or templates alone lead to a restart without cleanup. With
                // nothing installed and no failure, nothing is shown.
                if ((jarInstalled || zipInstalled || filePaths.size() > 0) && proceed) { // if the jar was installed
                    JOptionPane.showMessageDialog(ImageMain.instance, "<html>Download of the new files was Successful!"
                            + " <p>Acme Imaging will now close and update the existing system files."
                            + " <p>Once the update is complete, the program will be restarted automatically.",
                            "Download Complete!", JOptionPane.INFORMATION_MESSAGE);
                    try {
                        progressDialog.dispose();
                        if (ImageMain.instance != null) {
                            ImageMain.instance.dispose();
                        }

                        // Updater.runUpdate is tried first. If its class or method is missing at
                        // run time, the files are copied in-process by replaceFiles. A
                        // RuntimeException from this try block shows the partial-update dialog,
                        // which exits the program.
                        Updater.runUpdate(filePaths, versions);
                        restartViaWinUpdater(true);
                    } catch (NoSuchMethodError ex) {
                        replaceFiles(filePaths, versions);
                        restartViaWinUpdater(true);
                    } catch (NoClassDefFoundError ex) {
                        // then replace the files locally.
                        replaceFiles(filePaths, versions);
                        restartViaWinUpdater(true);
                    } catch (RuntimeException ex) {
                        // a file could not be put in place: the update is incomplete
                        showPartialUpdateDialog();
                    }
                } else if (hadFailure && proceed) {
                    DialogUtils.showMessage(mainFrame,
                            "<html>Please Note: There was a problem downloading the "
                            + "<p>update files from the server. Please try again later.",
                            "Update Incomplete", JOptionPane.WARNING_MESSAGE);
                } else if (albumInstalled && proceed || templateInstalled && proceed) {
                    // Albums and templates are already in place, so the restart skips the cleanup
                    // mode.
                    JOptionPane.showMessageDialog(mainFrame, 
                            "<html>Download of the new files was Successful!"
                            + " <p>Acme Imaging will now close and update the existing system files."
                            + " <p>Once the update is complete, the program will be restarted automatically.",
                            "Albums Updated", JOptionPane.INFORMATION_MESSAGE);
                    restartViaWinUpdater(false);
                }
            }
        };


        progressDialog.getContentPane().add(progressBar);

        // Cancel clears proceed, shows the "Update incomplete" warning, disposes the dialog and
        // deletes the temp files queued so far. The worker is not stopped; proceed only keeps it
        // from reporting or restarting when it finishes.
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                proceed = false;
                abortUpdate(2);
                // The same lock as the worker's puts, so the keys are not iterated while a new one
                // is being added.
                synchronized (filePaths) {
                    if (filePaths != null && filePaths.size() > 0) {
                        Set fileKeys = filePaths.keySet();
                        File deleteFile;
                        for (Iterator iter = fileKeys.iterator(); iter.hasNext();) {
                            deleteFile = (File) iter.next();
                            FileUtils.deleteFile(deleteFile);
                        }
                    }
                }
            }
        });
        progressDialog.getContentPane().add(cancelButton);
        progressDialog.getContentPane().validate();
        // The worker starts before setVisible, because the modal dialog blocks this thread until
        // it is disposed.
        downloadThread.setPriority(Thread.MAX_PRIORITY);
        downloadThread.start();
        // this blocks until the thread is complete and disposes it
        progressDialog.setVisible(true);
    }

    /**
     * Runs the first-time update in a dialog that the user cannot close.
     *
     * @param updateElements
     */
    public void runFirstTimeUpdate(final ArrayList updateElements) {
        // Marks the first-time update so that parseUpdateLog leaves out albums while it runs; the
        // worker clears the flag when it finishes.
        webUpdateInProgress = true;
        createProgressDialog(true);
        String msg = "<html>Your software is now being updated with the latest features and <p>"
                + "enhancements from Acme Imaging. For more details on all Acme Imaging <p>"
                + "products and services, including our popular online storefronts, <p>"
                + "visit us at www.vendor.example. <p><p>"
                + "Your program will restart itself automatically upon completion of <p>"
                + "this update. Thank you for choosing Acme Imaging.";

        // dialog size, wider on the mac
        double width = 348;
        double height = 200;
        // The Mac gets a wider dialog: 445 + 35 = 480 pixels wide against 348 + 35 = 383
        // elsewhere, both 200 pixels high.
        if (AppSettings.isMac) {
            width = 445;
        }
        final int dialogWidth = (int) width + 35;
        final int dialogHeight = (int) height ;
        // This message dialog, not the progressDialog field, is the one shown and updated here;
        // the local name hides the field in the rest of the method.
        ProgressDialog2.ThreadDialogWithMessage progressBar = new ProgressDialog2.ThreadDialogWithMessage(mainFrame, mainFrame.getBounds(),
                true, dialogWidth, dialogHeight, "Updating...", msg, true);
        final ProgressDialog2.ThreadDialogWithMessage progressDialog = progressBar;
        // Closing does nothing by itself; the listener below shows a warning and the dialog stays
        // open until the worker disposes it.
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        progressDialog.addWindowListener(new WindowListener() {

            public void windowActivated(WindowEvent e) {
            }

            public void windowDeactivated(WindowEvent e) {
            }

            public void windowIconified(WindowEvent e) {
            }

            public void windowDeiconified(WindowEvent e) {
            }

            public void windowOpened(WindowEvent e) {
            }

            public void windowClosing(WindowEvent e) {
                String message = "<html>You cannot exit out of the first-time update process. "
                        + "<p>Please allow the program to update its files to ensure you "
                        + "<p>are using the most recent version of the software.";
                DialogUtils.showMessage(progressDialog, message, "Warning",
                        JOptionPane.WARNING_MESSAGE);
            }

            public void windowClosed(WindowEvent e) {
            }
        });
        // Same temp-to-destination and destination-to-version maps as in downloadAndInstall. This
        // dialog has no Cancel button, so only the worker touches them.
        final HashMap filePaths = new HashMap();
        final HashMap versions = new HashMap();
        progressDialog.setProgressVisible(true);
        // Same per-element install as downloadAndInstall, with progress reported to the message
        // dialog. The run also ends by calling onLicenseChanged on the main window and, when
        // nothing was installed, by retrying startup.
        Thread downloadThread = new Thread() {

            public void run() {
                boolean hadFailure = false;
                boolean albumInstalled = false;
                boolean zipInstalled = false;
                boolean jarInstalled = false;
                boolean templateInstalled = false;
                // Loop through the <update-file> nodes
                int numUpdateElements = updateElements.size();
                for (int kk = 0; kk < numUpdateElements; kk++) {
                    Element child = (Element) updateElements.get(kk);
                    if (child != null) {
                        String fileName = XmlUtils.getElementText(child, UpdateManager.FILE_NAME_TAG);
                        String serverVersion = XmlUtils.getElementText(child, UpdateManager.VERSION_TAG);
                        String location = XmlUtils.getElementText(child, UpdateManager.FILE_LOCATION_TAG);
                        String filePath = XmlUtils.getElementText(child, UpdateManager.DOWNLOAD_PATH_TAG);
                        String labId = XmlUtils.getElementText(child, UpdateManager.LAB_ID_TAG);

                        NodeList unzipList = child.getElementsByTagName(UpdateManager.UNZIP_TAG);
                        String unzipNow = null;
                        String alternateUnzipLocation = null;
                        String unzipCondition = null;
                        boolean keepUpdateFile = false;
                        String keepFileText = "";
                        if (unzipList.getLength() > 0) {
                            Element unzipElement = (Element) unzipList.item(0);
                            unzipNow = XmlUtils.getText(unzipElement);
                            alternateUnzipLocation = unzipElement.getAttribute(LOCATION_TAG);
                            unzipCondition = unzipElement.getAttribute(CONDITION_TAG);
                            if (alternateUnzipLocation.length() == 0) {
                                alternateUnzipLocation = null;
                            }
                            if (unzipCondition.length() == 0) {
                                unzipCondition = null;
                            }
                            keepFileText = unzipElement.getAttribute(KEEP_FILE_TAG);
                            keepUpdateFile = keepFileText != null && keepFileText.equalsIgnoreCase("true");
                        }
                        // The progress restarts at zero for each file.
                        progressDialog.setProgress(0);
                        //set the local destination location
                        File localDestinationDir;
                        if (location.equals("lab-templates-dir")) {
                            localDestinationDir = FileUtils.ensureDirectory(new File(AppSettings.getDataDir(), "LabTemp" + labId));
                        } else {
                            localDestinationDir = FileUtils.ensureDirectory(AppSettings.getDirectoryFor(location));
                        }
                        if (localDestinationDir != null) {
                            File downloadedFile = new File(localDestinationDir, fileName + TEMP_SUFFIX);
                            try {
                                // some of the files are in different directories and some are zip files and some are not
                                URL download_path = new URL(filePath);
                                // The message dialog serves as the ProgressView, so download
                                // progress shows inside it.
                                boolean success = downloadWithRetries(download_path, downloadedFile, 3, progressDialog);
                                // if the download is successful
                                if (success) {
                                    // Lab zips are handled as in downloadAndInstall: unpacked into
                                    // the labs directory, lab.xml renamed to "<labId>.lab", and
                                    // its version logged.
                                    if ((ImageMain.labZipEnabled && fileName.endsWith("lab.zip")) || (ImageMain.instance.isTrialMode() && fileName.endsWith("lab.zip"))) { // we need to unzip this one file in root
                                        FileUtils fs = new FileUtils();
                                        fs.unzip(downloadedFile, AppSettings.getLabsDir(), null);
                                        FileUtils.deleteTree(downloadedFile); // now let's delete the zip file since we don't need it anymore
                                        // rename the lab.xml file as the current lab file
                                        File labLog = new File(AppSettings.getLabsDir(), "lab.xml.log");
                                        if (labLog.exists()) {
                                            labLog.delete();
                                        }
                                        File labSplashScreen = new File(AppSettings.getLabsDir(), "lab_splash_screen.gif");
                                        if (labSplashScreen.exists()) {
                                            labSplashScreen.delete();
                                        }
                                        File currentLab = new File(AppSettings.getLabsDir(), labId + ".lab");
                                        if (currentLab.exists()) {
                                            currentLab.delete();
                                        }
                                        File aLab = new File(AppSettings.getLabsDir(), "lab.xml");
                                        aLab.renameTo(currentLab);
                                        writeUpdateLog(currentLab, serverVersion);
                                        aLab.delete();
                                        zipInstalled = true;
                                    } else if (unzipNow != null && unzipNow.equalsIgnoreCase("true")) {
                                        File unzipDest = localDestinationDir;
                                        if (alternateUnzipLocation != null) {

                                            File altUnzipDest = AppSettings.getDirectoryFor(alternateUnzipLocation);

                                            unzipDest = altUnzipDest;
                                        }
                                        boolean unzipLoc = true;
                                        if (unzipCondition != null) {
                                            if (unzipCondition.equals("always")) {
                                                unzipLoc = true;
                                            } else if (unzipCondition.equals("location-exists")) {
                                                unzipLoc = unzipDest.exists();
                                            } else if (unzipCondition.equals("location-does-not-exist")) {
                                                unzipLoc = !unzipDest.exists();
                                            }
                                        } else {
                                            unzipLoc = true;
                                        }
                                        if (unzipLoc) { // unzip the contents of the file to the appropriate directory.
                                            FileUtils fs = new FileUtils();
                                            fs.unzip(downloadedFile, unzipDest, null);
                                        }
                                        File localDestination = new File(localDestinationDir, fileName);
                                        if (keepUpdateFile == false) { // delete the zip file and update log since we don't need them anymore
                                            FileUtils.deleteTree(downloadedFile); // now let's delete the zip file since we don't need it anymore.
                                            writeUpdateLog(localDestination, serverVersion);
                                        } else { // this is the case where we need to stash this local file in a hashtable so it can happen after the prompt and warning.
                                            filePaths.put(downloadedFile, localDestination);
                                            versions.put(localDestination, serverVersion);
                                        }
                                        jarInstalled = true;
                                    } else { // copy file to the appropriate directory.
                                        File localDestination = new File(localDestinationDir, fileName);
                                        if (location.equals("album-co-dir")) { // if it is the album file replace the album company directory and unzip the album zip in the appropriate place
                                            replaceAlbum(downloadedFile, localDestination, serverVersion);
                                            albumInstalled = true;
                                        } else if (location.equals("lab-templates-dir")) {// if it is the lab templates replace the lab templates directory for the indicated lab id
                                            replaceLabTemplates(downloadedFile, localDestination, serverVersion, progressDialog, labId);
                                            templateInstalled = true;
                                        } else {
                                            filePaths.put(downloadedFile, localDestination);
                                            versions.put(localDestination, serverVersion);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                System.err.println("COUDL NOT DOWNLOAD AN UPDATE FILE" + ex);
                                ex.printStackTrace();
                                hadFailure = true;
                            }
                        }
                    }
                }
                // Disposing releases the modal setVisible at the end of runFirstTimeUpdate.
                progressDialog.dispose();
                // The same outcome priority as downloadAndInstall. On the restart paths
                // onLicenseChanged(true) runs on the main window before the helper is launched.
                if ((jarInstalled || zipInstalled || filePaths.size() > 0) && proceed) { // if the jar was installed
                    JOptionPane.showMessageDialog(ImageMain.instance, "<html>The download of the new files was Successful!"
                            + " <p>Acme Imaging will now close and update the existing system files."
                            + " <p>Once the update is complete, the program will be restarted automatically.",
                            "Download Complete!", JOptionPane.INFORMATION_MESSAGE);
                    updaterAvailable();
                    try {
                        progressDialog.dispose();
                        if (ImageMain.instance != null) {
                            ImageMain.instance.dispose();
                        }
                        Updater.runUpdate(filePaths, versions);

                        ImageMain.instance.onLicenseChanged(true);
                        restartViaWinUpdater(true);
                    } catch (NoSuchMethodError ex) {
                        // then replace the files locally.
                        replaceFiles(filePaths, versions);
                        ImageMain.instance.onLicenseChanged(true);
                        restartViaWinUpdater(true);                      
                    } catch (NoClassDefFoundError ex) {
                        // then replace the files locally.
                        replaceFiles(filePaths, versions);
                        ImageMain.instance.onLicenseChanged(true);
                        restartViaWinUpdater(true);
                    } catch (RuntimeException ex) {
                        // a file could not be put in place: the update is incomplete
                        showPartialUpdateDialog();
                    }
                } else if (hadFailure && proceed) {
                    DialogUtils.showMessage(mainFrame,
                            "<html>Please Note: There was a problem downloading the "
                            + "<p>update files from the server. Please try again later.",
                            "Update Incomplete", JOptionPane.WARNING_MESSAGE);
                } else if (albumInstalled && proceed || templateInstalled && proceed) {
                    JOptionPane.showMessageDialog(mainFrame, "<html>The download of the new files was Successful!"
                            + " <p>Acme Imaging will now close and update the existing system files."
                            + " <p>Once the update is complete, the program will be restarted automatically.",
                            "Albums Updated", JOptionPane.INFORMATION_MESSAGE);
                    restartViaWinUpdater(false);
                } else { // re-run the startup since nothing has really changed.
                    // With nothing installed and no failure, there is no restart: the dialog
                    // closes and the main window's startup runs again.
                    progressDialog.setVisible(false);
                    progressDialog.dispose();
                    ImageMain.instance.onLicenseChanged(true);
                    ImageMain.instance.retryStartup();
                }
                // Reached when the worker ends without an exception, so the next parse includes
                // albums again.
                webUpdateInProgress = false;
            }
        };
        // The worker starts before setVisible, since the modal dialog blocks this thread.
        progressDialog.getContentPane().validate();
        downloadThread.setPriority(Thread.MAX_PRIORITY);
        downloadThread.start();
        // this blocks until the thread is complete and disposes it
        progressDialog.setVisible(true);
    }

    /**
     * Runs the Cleanup class in win_updater.jar as a separate java program and exits the application.
     * @param cleanUp if true (and not on the mac), the cleanup_and_restart mode is used. Otherwise
     * the restart_only mode is used, which only relaunches the app.
     */
    private void restartViaWinUpdater(boolean cleanUp) {
        Process restartProcess = null;
        String method = null;
        // On the Mac the restart-only mode is used even when cleanup is requested.
        if (cleanUp == true) {
            if (!AppSettings.isMac) {
                method = CLEANUP_AND_RESTART_MODE;
            } else { // mac doesn't really use the cleanup
                method = RESTART_ONLY_MODE;
            }
        } else {
            method = RESTART_ONLY_MODE;
        }
        // The install directory is passed both as the class path of win_updater.jar and as the
        // last argument to Cleanup.
        String installDir = AppSettings.getInstallDir().getAbsolutePath();
        File winUpdaterFile = new File(AppSettings.getInstallDir(), "win_updater.jar");

        // Runs "java -cp <install>/win_updater.jar com.torberel.win_updater.Cleanup <mode>
        // <installDir>". "java" is looked up on the PATH of the running process.
        String[] cmdLineParam = new String[]{"java",
                    "-cp", winUpdaterFile.getAbsolutePath(),
                    "com.torberel.win_updater.Cleanup",
                    method,
                    installDir};

        InputStream procErrorStream = null;
        try {
            // The helper runs as a separate process. Only its error stream is touched, and it is
            // closed without being read.
            restartProcess = Runtime.getRuntime().exec(cmdLineParam);
            procErrorStream = restartProcess.getErrorStream();
            InputStreamReader reader = new InputStreamReader(procErrorStream);
            BufferedReader bufReader = new BufferedReader(reader);
            bufReader.close();
            reader.close();
            procErrorStream.close();

        } catch (IOException ex) {
            System.out.println("IOException while trying to execute win_updater.jar: " + ex);
        }
        // The program exits even when the helper could not be started; the IOException is only
        // printed.
        ImageMain.instance.exitApplication();
    }

    /**
     * @param downloadedFile  The temp version of the file we downloaded.
     * @param localDestination The actual file we want to replace.
     */
    private void replaceAlbum(File downloadedFile, File localDestination, String newVersion) {
        // if it is the album file replace the album company directory and unzip the album zip in the appropriate place
        File save = null;
        // An existing album folder is first copied to a Backup folder in its grandparent:
        // ".../X/albums/Foo" is copied to ".../X/Backup/Foo". The zip is then unpacked into the
        // location directory, so its own paths decide where the album ends up.
        boolean saveOk = true;
        if (localDestination.exists()) {
            File saveDir = FileUtils.ensureDirectory(new File(localDestination.getParentFile().getParentFile().getAbsolutePath(), "Backup"));
            save = new File(saveDir, localDestination.getName());
            save.mkdir();
            try {
                // A failed backup copy is only printed; a later restore then copies back whatever
                // part of the folder was copied.
                FileUtils.copyTree(localDestination, save);
            } catch (Exception ex) {
                System.err.println(" COULD NOT COPY THE ALBUM DIRECTORY TO MAKE A BACKUP " + ex);
            }
        }
        FileUtils fs = new FileUtils();
        boolean unzipped = true;
        try {
            // Unpacked into the parent directory, not into localDestination, so the zip entries
            // are expected to name the album folder themselves.
            fs.unzip(downloadedFile, localDestination.getParentFile(), null);
        } catch (Exception ex) {
            System.err.println("ALBUM COMPANY NOT UPDATED " + ex);
            // if the unzipping fails
            // restore the copied album company if possible
            FileUtils.deleteTree(localDestination);
            // On unzip failure the partly unpacked folder is deleted and the backup is copied
            // back, if one was made.
            unzipped = false;
            try {
                if (save != null) { // the file was successfully saved to the save directory
                    // so we need to copy it back
                    FileUtils.ensureDirectory(localDestination);
                    FileUtils.copyTree(save, localDestination);
                }
            } catch (Exception secEx) {
                saveOk = false;
                System.err.println(" COULDN'T RESTORE BACKUP AFTER UPDATE FAILIED " + secEx);
            }
        }
        // The backup is removed unless the restore failed, so after a failed restore the copy
        // stays in Backup.
        if (saveOk && save != null) {
            FileUtils.deleteTree(save);
        }
        // The downloaded zip is deleted whether or not the unzip worked.
        FileUtils.deleteFile(downloadedFile);
        // if it is successful write down the updateLog
        if (unzipped) {
            // The version is logged only after a successful unzip, so a failed album stays
            // outdated and is offered again.
            writeUpdateLog(localDestination, newVersion);
        }
    }

    /**
     * This method will replace all of the contents in the lab templates directory with the contents of the newly
     * unzipped version found in the Lab Templates folder in the zip.
     * @param downloadedFile  The temp version of the file we downloaded.
     * @param localDestination The actual file we want to replace.
     */
    private void replaceLabTemplates(File downloadedFile, File localDestination, String newVersion, ProgressView progressBar, String labId) throws Exception {
        // Moves the current templates directory aside (by rename, or by copy and delete), unzips
        // the download into the original path with progress, then deletes the backup and the
        // LabTemp download folder and logs the version. A failed backup throws before the unzip,
        // and a failed unzip restores the backup and rethrows.
        boolean oldFileBackup = false;

        boolean failed = false; // use this to check and see if we have to run a restore from back up method
        File existingLabTemplateDirectory = AppSettings.getLabTemplatesDir(labId);
        if (existingLabTemplateDirectory.exists()) {
            oldFileBackup = true;
            File labTemplatesBackUp = null;
            // Backup name: directory "T" becomes "T_BackupLabTemplates" in the same parent. The
            // restore and delete steps below build the same name and must keep matching it.
            labTemplatesBackUp = new File(existingLabTemplateDirectory.getParentFile(), existingLabTemplateDirectory.getName() + "_" + "BackupLabTemplates");
            // back up the old files
            // if it renames that is great
            boolean backup = existingLabTemplateDirectory.renameTo(labTemplatesBackUp);
            // if not...
            // try and copy these files into a temp directory and delete the old version.
            if (!backup) {
                // Copy and delete replace a failed rename; either error aborts the install with
                // the old directory still in place or fully copied.
                try { // copy them to a new location and delete the old one.
                    FileUtils.copyTree(existingLabTemplateDirectory, labTemplatesBackUp);
                } catch (Exception ex) {
                    System.out.println(" could not rename the lab templates directory to a temp folder ");
                    ex.printStackTrace();
                    throw ex;
                }
                try { // since it did not rename successfully we need to delete it now.
                    FileUtils.deleteTree(existingLabTemplateDirectory);
                } catch (Exception ex) {
                    System.out.println(" could not delete the old templates directory");
                    ex.printStackTrace();
                    throw ex;
                }
            }
        }

        // Shown in the ProgressView while the unzip reports progress into the same view.
        progressBar.setProgressText("Unpacking Lab Templates");
        try {// this is the unzip operation
            FileUtils fs = new FileUtils();
            // Unpacked into the original directory path, which is empty or missing once the backup
            // has moved it.
            fs.unzip(downloadedFile, existingLabTemplateDirectory, progressBar);
        } catch (Exception ex) {
            System.out.println("there was an error unzipping the lab templates" + ex);
            ex.printStackTrace();
            // Without an earlier directory there is nothing to restore, and the downloaded zip
            // stays in its LabTemp folder.
            if (oldFileBackup) { // so if old files exist, then we can restore the backup.
                FileUtils.deleteTree(downloadedFile.getParentFile()); // deletes the temp directory
                File downloadedFileBackup = new File(existingLabTemplateDirectory.getParentFile(), existingLabTemplateDirectory.getName() + "_" + "BackupLabTemplates");
                renameOrCopy(downloadedFileBackup, existingLabTemplateDirectory);
            }
            throw ex;
        }

        // Reached only after a successful unzip, so the backup is no longer needed.
        if (oldFileBackup) { // so if old files exist, then we can delete the backup.
            File downloadedFileBackup = new File(existingLabTemplateDirectory.getParentFile(), existingLabTemplateDirectory.getName() + "_BackupLabTemplates");
            FileUtils.deleteTree(downloadedFileBackup);
        }

        // Deletes the LabTemp<labId> folder that downloadAndInstall created for this zip, and the
        // zip with it.
        FileUtils.deleteTree(downloadedFile.getParentFile()); // deletes the zip file and the temp directory

        if (!failed) {
            // Writes "<dir>.log" for the templates directory, the path isFileOutdated checks for
            // lab-templates-dir entries.
            writeUpdateLog(existingLabTemplateDirectory, newVersion);
        }

    }

    /**
     * Renames the file to the destination; if the rename fails, copies it and removes the original.
     * @param fileToMove
     * @param destination
     * @throws java.lang.Exception
     */
    private void renameOrCopy(File fileToMove, File destination) throws Exception {
        // Used to put the templates backup back after a failed unzip. Copy or delete errors are
        // printed and rethrown to replaceLabTemplates.
        if (!fileToMove.renameTo(destination)) {
            try { // copy them to a new location and delete the old one.
                FileUtils.copyTree(fileToMove, destination);
            } catch (Exception ex) {
                System.out.println(" could not rename the lab templates directory to a temp folder ");
                ex.printStackTrace();
                throw ex;
            }
            try { // since it did not rename successfully we need to delete it now.
                FileUtils.deleteTree(fileToMove);
            } catch (Exception ex) {
                System.out.println(" could not delete the old templates directory");
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /******************* UTIL FUNCTIONS FOR THE PROGRESS DIALOGS ************************************/
    private void createProgressDialog(boolean modal) {
        // Replaces the progressDialog field with a new dialog whose content pane is a
        // single-column grid. Closing it clears proceed and aborts, just as the Cancel button
        // does.
        progressDialog = new JDialog(ImageMain.instance, "Connecting...", modal);
        progressDialog.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                proceed = false;
                abortUpdate(2);
            }
        });
        progressDialog.getContentPane().setLayout(new GridLayout(0, 1, 5, 5));
        // 325 pixels wide (400 on the Mac) and 100 high.
        int dialogWidth = 325;
        if (AppSettings.isMac) {
            dialogWidth = 400;
        }

        progressDialog.setSize(new Dimension(dialogWidth, 100));
        Rectangle bounds = null;
        if (ImageMain.instance != null) {
            bounds = ImageMain.instance.getBounds();
        } else {
            Dimension aDim = Toolkit.getDefaultToolkit().getScreenSize();
            bounds = new Rectangle(0, 0, aDim.width, aDim.height);
        }
        // Centred horizontally on the main window, or on the screen without one, with its top 140
        // pixels above the vertical centre. For a 1024x768 window at (0,0) and width 325: 512 -
        // 162 = 350 and 384 - 140 = 244, so (350, 244).
        progressDialog.setLocation((int) (bounds.getWidth() / 2 - dialogWidth / 2 + bounds.getX()),
                (int) (bounds.getHeight() / 2 - 140 + bounds.getY()));
    }

    /**
     * Tells the user that the update is incomplete and closes the progress dialog.
     * @param type not used.
     */
    public void abortUpdate(int type) {
        // The warning appears first; disposing the shared dialog afterwards releases any modal
        // setVisible waiting on it.
        String message = "<html>Update incomplete.";
        DialogUtils.showMessage(mainFrame, message, "Update terminated", JOptionPane.WARNING_MESSAGE);
        if (progressDialog != null) {
            progressDialog.dispose();
        }
    }

    /**
     * Checks whether the Updater class and its runUpdate method are available.
     */
    private static boolean updaterAvailable() {
        // Looks up Updater.runUpdate(HashMap, HashMap) by reflection. A missing class or method is
        // printed and gives false.
        String method_name = "runUpdate";
        boolean componentAvailable = true;
        try {

            // get the class
            Class cls = Class.forName("com.torberel.update.Updater");


            // declare the method param data type.
            Class paramDataTypeClass = Class.forName("java.util.HashMap");


            // look up the actual method
            cls.getMethod(method_name, new Class[]{paramDataTypeClass, paramDataTypeClass});
        } catch (Exception nsme) {
            System.err.println(" error " + nsme);
            componentAvailable = false;
        }
        return componentAvailable;
    }

    /*
     * This is used if the updater cannot be called.
     *
     * @param filesToReplace maps each downloaded file to the file it replaces.
     * @param versions maps each replaced file to its new version.
     */
    private static void replaceFiles(HashMap filesToReplace, HashMap versions) {
        // Copies each queued file over its destination behind a ".bak" safety copy, writes the
        // version log on success, and restores the old file on failure. After the loop, a failed
        // restore shows the reinstall dialog and any other error the partial-update dialog; both
        // exit the program. Full success returns quietly.
        if (filesToReplace == null) {
            return;
        }
        // hadError means a file was left as before; rollbackError means an old file could not be
        // put back, which is the worse case.
        boolean hadError = false;
        boolean rollbackError = false;
        // get the key set of the hash
        File fileHandle = null;
        Set fileKeys = filesToReplace.keySet();
        File newFile;
        File desiredFilePath;
        File newFileLocation;
        File oldFile;
        File oldFileTemp;
        boolean fileExists;
        long oldLength;
        for (Iterator iter = fileKeys.iterator(); iter.hasNext();) {
            newFile = (File) iter.next();// getObject on the current value.
            desiredFilePath = (File) filesToReplace.get(newFile);
            // temporary exe and dll files are skipped
            String nfName = newFile.getName();
            // Names containing "_tmp" together with "exe" or "dll", such as "helper_tmp.exe", are
            // skipped and left where they are.
            if ((nfName.indexOf("exe") != -1 && nfName.indexOf("_tmp") != -1)
                    || (nfName.indexOf("dll") != -1 && nfName.indexOf("_tmp") != -1)) {
                continue;
            }
            System.out.println("WebUpdate.replaceFiles(): LPDS is overwriting these files: " + desiredFilePath + " ... " + newFile);
            fileHandle = desiredFilePath;
            // newFileLocation and oldFile start as the same path; oldFile may then be replaced by
            // resolveDirectory, and the ".bak" name is derived from the original path.
            newFileLocation = new File(desiredFilePath.getAbsolutePath()); // this is for any addition
            oldFile = new File(desiredFilePath.getAbsolutePath());
            oldFileTemp = new File(desiredFilePath.getAbsolutePath() + ".bak");
            // if it is not there, we have new things to add
            fileExists = oldFile.exists();
            oldLength = -1;
            // if the old file exists
            // we are going to write it to a temp file
            if (fileExists) {
                // Existing targets go through resolveDirectory and clearAttributes before any
                // length is read or any copy is made.
                oldFile = FileUtils.resolveDirectory(oldFile);
                FileUtils.clearAttributes(oldFile);
            }
            try { // to store a copy
                // The backup is a copy to "<dest>.bak" checked by length; if the copy is missing
                // or has the wrong size, the old file is renamed to ".bak" instead.
                if (fileExists) { // if the file already exists, lets try and store a copy
                    oldLength = oldFile.length();
                    FileUtils.copyFile(oldFile, oldFileTemp);
                    if (!oldFileTemp.exists() || oldFileTemp.length() != oldLength) {
                        oldFile.renameTo(oldFileTemp);
                    }
                }
                // The new file is installed only when there was no old file or the ".bak" matches
                // the old length; for example, a 1,000-byte target needs a 1,000-byte ".bak".
                if (!fileExists || (oldFileTemp.exists() && oldFileTemp.length() == oldLength)) {// and if it is good
                    // if it exists..
                    // delete the old file in the location
                    if (fileExists) {
                        FileUtils.deleteFile(oldFile);
                    }
                    // copy it over to the old location
                    long newFileLength = newFile.length();
                    // Copy first, checked by length, with a rename as fallback; the same pattern
                    // is used for the backup and the restore.
                    FileUtils.copyFile(newFile, newFileLocation);
                    if (!newFileLocation.exists() || newFileLocation.length() != newFileLength) {
                        newFile.renameTo(newFileLocation);
                    }
                    // after the file is copied we verify if the newLocation file exists and then we write down the version
                    if (newFileLocation.exists() && newFileLocation.length() == newFileLength) {
                        // The versions map is keyed by the destination file, which is why
                        // desiredFilePath is used here rather than the new temp file.
                        writeUpdateLog(newFileLocation, (String) versions.get(desiredFilePath));
                        if (fileExists) {
                            FileUtils.deleteFile(oldFileTemp);
                        }
                        FileUtils.deleteFile(newFile);
                    } else { // if it doesn't exist, then restore the old file
                        // Restore: the ".bak" is copied back (with a rename fallback). Success
                        // deletes the leftovers and counts as an ordinary error; failure leaves
                        // both files and sets rollbackError.
                        if (fileExists) {
                            FileUtils.copyFile(oldFileTemp, newFileLocation);
                            if (!newFileLocation.exists() || newFileLocation.length() != oldFileTemp.length()) {
                                oldFileTemp.renameTo(newFileLocation);
                            }
                            if (newFileLocation.exists() && newFileLocation.length() == oldFileTemp.length()) {
                                FileUtils.deleteFile(newFile);
                                FileUtils.deleteFile(oldFileTemp);
                                hadError = true;
                            } else { // yes this is an error
                                // we were not quite successful in restoring the old less broken file
                                // even though we had a copy of it!
                                rollbackError = true;
                            }
                        } else { // delete the newly installed file that failed
                            // so that this error does not continue
                            FileUtils.deleteFile(newFile);
                            hadError = true;
                        }
                    }
                } else { // the backup copy of the old file could not be made
                    // No reliable backup could be made, so this file is left untouched and counted
                    // as an error.
                    hadError = true;
                }
            } catch (Exception ex) {
                // An exception skips only the current file; the loop goes on with the rest.
                hadError = true;
                System.err.println(" ERROR updating system files: ");
                ex.printStackTrace();
            }
        }
        // if an error occurred
        if (rollbackError) {
            // show message saying we need to reinstall.
            // and close the app
            showReplaceErrorDialog();
        } else if (hadError) {
            // show message saying we had a problem but not to worry
            showPartialUpdateDialog();
        }
    }

    /**
     * Used when an old file could not be restored; the message is followed by an exit.
     */
    private static void showReplaceErrorDialog() {
        String message = "<html>PLEASE NOTE: There was a problem updating your system files. "
                + "<p>There is a chance that when you try to restart the program, "
                + "<p>nothing will happen. If if this is the case, please try and "
                + "<p>reinstall the program using your CD. "
                + "NOTE: Your projects will "
                + "<p>not be deleted or affected in any way.";
        showExitMessage(message, "Error Updating", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Used for failures that left the old files in place; this also ends in an exit.
     */
    private static void showPartialUpdateDialog() {
        String message = "<html>PLEASE NOTE: There was a problem updating your system files. "
                + "<p>Your program should not be affected, but in the off chance "
                + "<p>you cannot restart the program, please try and reinstall it "
                + "<p>using your CD. "
                + "NOTE: Your projects will not be deleted or "
                + "<p>affected in any way.";
        showExitMessage(message, "Update incomplete", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows the message and then exits the program.
     */
    private static void showExitMessage(final String message, final String title, final int type) {
        // The Thread object is only used as a Runnable and is never started: invokeLater runs it
        // on the event thread, the dialog blocks there, and System.exit(0) follows once it is
        // dismissed. The method itself returns at once.
        Runnable messageRunnable = new Thread(new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(null, message, title, type);
                System.exit(0);
            }
        });
        SwingUtilities.invokeLater(messageRunnable);
    }

    /*********************************** UPDATE LOG ****************************************************/
    private static void writeUpdateLog(File file, String version) {
        File log = new File(file.getAbsolutePath() + ".log");
        File backupLog = new File(file.getAbsolutePath() + ".log.bak");

        if (backupLog.exists()) {
            FileUtils.deleteFile(backupLog);
        }
        // keep the old log as a backup; copy it if it cannot be renamed
        if (!log.renameTo(backupLog)) {
            // The rename also fails on a first install, when there is no log yet; the fallback
            // copy is then tried and its error is only printed.
            System.out.println("updateLog(): couldn't RENAME: " + log.getAbsolutePath() + " to " + backupLog.getAbsolutePath());
            try {
                FileUtils.copyFile(log, backupLog);
                System.out.println("updateLog(): successfully COPIED: " + log.getAbsolutePath() + " to " + backupLog.getAbsolutePath());
            } catch (IOException ioe) {
                System.out.println("updateLog(): couldn't COPY: " + log.getAbsolutePath() + " to " + backupLog.getAbsolutePath());
                ioe.printStackTrace();
            }
        }
        try {
            // FileWriter replaces the content with the bare version text and no newline, which
            // isFileOutdated reads back as a single line.
            FileWriter fw = new FileWriter(log);
            fw.write(version);
            fw.flush();
            fw.close();
        } catch (Exception ex) {
            System.err.println("updateLog(): THERE WAS AN ERROR SAVING THE NEW LOG FILE " + ex);
            ex.printStackTrace();
        }
    }

    /*
     * Tells the user that the update was unsuccessful.
     */
    public static void showUpdateError() {
        // Queued on the event thread like showExitMessage, but the program keeps running after the
        // dialog.
        Runnable msgRun = new Thread(new Runnable() {
            public void run() {
                Object[] options = {"OK"};
                JOptionPane.showOptionDialog(null,
                        "<html>The update was unsuccessful! "
                        + "<p>Please try again or notify info@vendor.example.</p></html>",
                        "Error updating",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.ERROR_MESSAGE,
                        null, options, options[0]);
            }
        });
        SwingUtilities.invokeLater(msgRun);
    }

    /******************* ACCESSORS FOR THE UPDATE PROMPT ********************************************/
    static ImageMain getMainFrame(UpdateManager manager) {
        // Package-private static accessors through which WebUpdatePrompt reads the data that
        // parseUpdateLog stored on a given manager.
        return manager.mainFrame;
    }

    static String getUrgencyLevel(UpdateManager manager) {
        return manager.urgencyLevel;
    }

    static String getDescriptionHtml(UpdateManager manager) {
        return manager.descriptionHtml;
    }

    static String getDownloadSizeText(UpdateManager manager) {
        return manager.downloadSizeText;
    }

    static boolean isCheckingUpdates(UpdateManager manager) {
        return manager.checkingUpdates;
    }

    /**
     * Called from the prompt's Update button on the event thread, so downloadAndInstall's modal
     * dialog blocks that handler while the worker downloads.
     */
    static void startDownload(UpdateManager manager, ArrayList updateElements) {
        manager.downloadAndInstall(updateElements);
    }
}// UpdateManager

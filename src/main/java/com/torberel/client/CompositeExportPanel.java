/*
 * Shows the current project's saved composites as a grid of checkable thumbnails and exports the
 * checked ones to PSD files in a folder the user picks. refresh rebuilds the whole panel, with the
 * control buttons on top and a scrolling grid below, and runs again on Select All, Select None and
 * on resizes while this tab is showing. The selection is kept as image keys in selectedComposites,
 * which the thumbnail cells edit directly. shownComposites remembers keys already shown, so a
 * composite seen for the first time starts checked. exportToPsd works on its own thread: it opens
 * each checked composite in the designer's selection model, resolves missing originals through
 * locateImages, writes the file with PsdExporter and checks cancelRequested before each composite.
 */
package com.torberel.client;

import com.torberel.client.album.flush.DigitalTemplatePanel;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.ImageSlot;
import com.torberel.client.album.flush.TemplateFiles;
import com.torberel.client.album.flush.TextLayer2;
import com.torberel.client.network.ConnectionManager;
import com.torberel.client.registration.Registration;
import com.torberel.ui.FileChooser;
import com.torberel.ui.TableLayoutPanel;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ProgressDialog2;
import com.torberel.utils.PsdExporter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import layout.TableLayout;

public class CompositeExportPanel extends JPanel implements ComponentListener {

    /**
     * Last project seen; refresh keeps the previous one when the main frame reports no current
     * project.
     */
    private ImageProject project = null;
    private ImageMain mainFrame;
    public JToolBar toolBar = null;
    /**
     * Set to true once refresh has found a project and queued the rebuild.
     */
    protected static boolean loaded = false;
    /**
     * Image keys, not ImageItem objects; every add is guarded by contains, so no key appears
     * twice.
     */
    ArrayList selectedComposites = null;
    /**
     * Keys that have appeared in the grid at least once; nothing here removes them, so a composite
     * the user unchecked stays unchecked across refreshes.
     */
    ArrayList shownComposites = null;
    /**
     * Lets the anonymous and inner classes reach this panel without qualified this.
     */
    public CompositeExportPanel self = null;
    /**
     * Volatile because ExportCancelListener sets it on the event thread while the export thread
     * reads it in its loop condition.
     */
    volatile boolean cancelRequested = false;

    public CompositeExportPanel(ImageMain imageMainFrame) {
        self = this;
        this.selectedComposites = new ArrayList();
        this.shownComposites = new ArrayList();

        // TableLayout sizes: 10 is a fixed margin in pixels and -1.0 is TableLayout.FILL.
        double b = 10;
        double p = -1.0;
        // Columns are margin, fill, margin; rows are 0, a 175-pixel control row, a 5-pixel gap,
        // the fill row for the grid and a bottom margin.
        double size[][] = {{b, p, b},
                {0, 175, 5, p, b}};

        mainFrame = imageMainFrame;
        self.setLayout(new TableLayout(size));
        // Resizes call componentResized, which rebuilds the grid so the row count matches the new
        // width.
        addComponentListener(this);
    }


    /**
     * Rebuilds every child component. Nothing is drawn until a project is known, and the rebuild
     * is handed to a deferred worker.
     */
    public void refresh() {
        if (mainFrame.getCurrentProject() != null) {
            project = mainFrame.getCurrentProject();
        }

        if (project != null) {
            // Captured as final so the worker's construct method can read it.
            final ArrayList list = project.getCompositeGroup().getImages();

            toolBar = new JToolBar();
            toolBar.setFloatable(false);

            toolBar.add(Box.createHorizontalGlue());

            new DialogUtils.SwingDeferredWorker() {

                public Object construct() {
                    // Children are removed first so repeated refreshes do not stack copies of the
                    // controls and the grid.
                    self.removeAll();

                    // Cell "1,1" is the fill column of the 175-pixel control row.
                    self.add(createControlPanel(), "1,1");

                    // The grid goes into the fill row, so it takes all the height left below the
                    // controls.
                    addCompositeGrid(list, "1,3");

                    // validate is needed after removeAll and add, so that TableLayout lays out the
                    // new children before the repaint.
                    self.validate();
                    self.repaint();

                    return null;
                }
            }.start();
            setVisible(true);

            loaded = true;
        }
    }

    /**
     * Builds the control block. Columns are margin, half, preferred (-2 is TableLayout.PREFERRED),
     * half and margin, which centres the export button between two equal halves.
     */
    private JPanel createControlPanel() {
        double b = 10;
        double size[][] = {{b, 0.5, -2, 0.5, b},
                {b, 0.5, -2, .4, -2, b}};

        JPanel toolPanel = new JPanel(new TableLayout(size));

        JButton exportButton = new JButton("Export Selected Composites to PSD");
        exportButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The export runs only when the registration check or the trial check passes;
                // otherwise the click does nothing here.
                if (Registration.isRegistered("LP Production Studio") || Registration.checkProductionStudioTrial(mainFrame)) {
                    // An empty project is reported before an empty selection, so the user is first
                    // told to create a composite at all.
                    if (project.getCompositeGroup().getImages().size() == 0) {
                        String msg = "<html>You do not have any saved composites to export. Please go to Composites <p>" +
                                "on the main menu, and select New Composite, or create a new composite from <p>" +
                                "an existing template. <p><p>";
                        DialogUtils.showMessage(self, (Object) msg, "No Composites to Export", JOptionPane.WARNING_MESSAGE);

                    } else if (selectedComposites.size() == 0) {
                        String msg = "<html>You have not selected any saved composites to export. Please select at " +
                                "<p>least one composite below before continuing.";
                        DialogUtils.showMessage(self, (Object) msg, "No Composites Selected", JOptionPane.WARNING_MESSAGE);

                    } else {
                        exportToPsd();
                    }
                }
            }
        });
        toolPanel.add(exportButton, "2,2");

        // Two fixed-width buttons, 100 and 120 pixels, with a 10-pixel gap between them.
        double[][] s1 = {{100, 10, 120}, {-2}};
        JPanel buttonPanel = new JPanel(new TableLayout(s1));
        JButton selectAll = new JButton("Select All");
        selectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectAll();
            }
        });
        buttonPanel.add(selectAll, "0,0");

        JButton selectNone = new JButton("Select None");
        selectNone.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectNone();
            }
        });
        buttonPanel.add(selectNone, "2,0");
        // Cell "1,4" puts the select buttons in the left half, on the row below the export button.
        toolPanel.add(buttonPanel, "1,4");
        return toolPanel;
    }

    /**
     * Checks every key the grid has shown, skipping keys already selected, then rebuilds so each
     * checkbox and background matches.
     */
    private void selectAll() {
        for (Object key : shownComposites) {
            if (!selectedComposites.contains(key)) {
                selectedComposites.add(key);
            }
        }
        refresh();
    }

    /**
     * Only the selection is cleared; shownComposites is kept, so the rebuild does not treat the
     * composites as new and check them again.
     */
    private void selectNone() {
        selectedComposites.clear();
        refresh();
    }

    /**
     * Fills a fixed-width flow panel with one cell per composite and wraps it in a vertically
     * scrolling pane at the given TableLayout cell.
     */
    private void addCompositeGrid(ArrayList list, String pos) {
        TableLayoutPanel innerPanel = new TableLayoutPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
        int w = (int) getSize().getWidth() - 30; //slightly smaller to allow for scroll bar
        // The row count is estimated by giving each cell thumbnail+77 pixels of width; the next
        // line turns rows into pixels at thumbnail+52 each. Example: thumbnail 100, 10 composites,
        // w 570 gives ceil(1770/570) = 4 rows, then 4 × 152 = 608 pixels.
        int h = (int) Math.ceil((double) ((AppSettings.getThumbnailSize() + 77) * list.size()) / w);
        h = (int) Math.ceil((double) h * (AppSettings.getThumbnailSize() + 52));

        innerPanel.setPreferredSize(new Dimension(w, h));
        innerPanel.setScrollIncrement(50);
        innerPanel.setBackground(Color.WHITE);

        int imageX = 10;
        JPanel indivPanel = null;
        boolean checked = false;
        // Each composite falls into one of three cases: already selected (checked), never shown
        // before (recorded, selected and checked), or shown before and not selected (unchecked).
        for (Object obj : list) {
            ImageItem image = (ImageItem) obj;
            if (self.selectedComposites.contains(image.getKey())) {
                checked = true;
                indivPanel = new ImageSelectPanel(image, checked);
            } else if (!self.shownComposites.contains(image.getKey())) {
                self.shownComposites.add(image.getKey());
                self.selectedComposites.add(image.getKey());
                checked = true;
                indivPanel = new ImageSelectPanel(image, checked);
            } else {
                checked = false;
                indivPanel = new ImageSelectPanel(image, checked);
            }
            innerPanel.add(indivPanel);
            imageX += 10 + indivPanel.getPreferredSize().height;
        }

        JScrollPane innerScrollPane = new JScrollPane(innerPanel);

        // A horizontal bar is never shown because FlowLayout wraps the cells inside the fixed
        // preferred width.
        innerScrollPane.setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        innerScrollPane.setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        innerScrollPane.setBackground(Color.WHITE);
        innerScrollPane.getViewport().setBackground(Color.WHITE);

        self.add(innerScrollPane, pos);
    }


    /**
     * The whole export, including the folder chooser, the prompts and the waits on each
     * PsdExporter thread, runs on a new thread so the event thread stays free to repaint and
     * handle the progress dialog's close.
     */
    private void exportToPsd() {

        Thread themThreads = new Thread(new Runnable() {
            public void run() {
                ProgressDialog2.ThreadDialog progressDialog = null;
                try {

                    FileChooser fc = new FileChooser(AppSettings.getLastExportDirectory());
                    fc.setApproveButtonText("Save In Folder");
                    fc.setDialogTitle("Choose a folder to save PSD");
                    fc.setFileSelectionMode(1);
                    // Any result other than 0 ends the export before anything is saved or written.
                    if (fc.showDialog(self) != 0) {
                        return;
                    }

                    File outputDir = fc.getSelectedFile();

                    // When a file rather than a folder comes back, its parent folder is used.
                    if (!outputDir.isDirectory()) {
                        outputDir = outputDir.getParentFile();
                    }

                    // Remembered so the next export opens the chooser in the same folder.
                    AppSettings.setLastExportDirectory(outputDir);

                    DigitalTemplatePanel origTemplate = null;

                    // A composite open in the designer is marked modified and saved first, so its
                    // template on disk holds the latest edits before the loop reopens templates
                    // from disk. It is kept in origTemplate so it can be closed at the end.
                    if (mainFrame.getDesignerPanel().getSelectionModel().getComposite() != null) {
                        mainFrame.getDesignerPanel().getSelectionModel().getComposite().setModified(true);
                        mainFrame.getDesignerPanel().getSelectionModel().saveIfNeeded(false);
                        origTemplate = mainFrame.getDesignerPanel().getSelectionModel().getComposite();
                    }

                    //-----------Next section does the overwrite check before the export loop
                    boolean needOverwriteDialog = false;

                    // Each subfolder of the template folder except "Images" that carries an
                    // image-data id and template files maps a project composite to its
                    // template.xml. listFiles gives null when the folder cannot be listed, and the
                    // map then stays empty.
                    File[] templates = mainFrame.getDesignerPanel().getSelectionModel().getTemplateFolder().listFiles();

                    Map<ImageItem, File> images = new HashMap<ImageItem, File>();

                    if (templates != null) {
                        for (int i = 0; i < templates.length; i++) {
                            if (!templates[i].getName().equals("Images") &&
                                    TemplateFiles.readImageDataId(templates[i]) != null) {
                                ImageItem image = project.getImageByKey(TemplateFiles.readImageDataId(templates[i]));
                                if (image != null && TemplateFiles.hasTemplateFiles(templates[i]) && !image.isTrashed()) {
                                    images.put(image, new File(templates[i], "template.xml"));

                                    String imageName = image.getName();
                                    // The PSD name is the composite name up to its last ".comp"
                                    // plus ".PSD", so "Smith.comp" becomes "Smith.PSD"; names are
                                    // expected to contain ".comp".
                                    int fileInd = imageName.lastIndexOf(".comp");
                                    imageName = imageName.substring(0, fileInd);
                                    String psdName = imageName + ".PSD";
                                    File extTest = new File(outputDir, psdName);
                                    // Only a clash with a composite the user selected triggers the
                                    // overwrite prompt.
                                    if (extTest.exists() && selectedComposites.contains(image.getKey())) {
                                        needOverwriteDialog = true;
                                    }
                                }
                            }
                        }
                    }
                    //-----------end overwrite check

                    if (needOverwriteDialog) { //show overwrite confirm dialog.
                        String errorMsg = "<html>You are attempting to save one or more composites that already exist in the folder" +
                                "<p>that you have chosen. If you would like to overwrite these PSD files, click Continue." +
                                "<p>If you would like to cancel this operation, click Cancel." +
                                "<p>";
                        String[] options = {"Continue", "Cancel"};

                        // options[1] makes Cancel the default button.
                        int choice = JOptionPane.showOptionDialog(ImageMain.instance, errorMsg, "Overwrite PSD File(s)?",
                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                                null,     //don't use a custom Icon
                                options,  //the titles of buttons
                                options[1]); //default button title

                        // showOptionDialog returns the index of the chosen button. Only "Continue"
                        // (index 0) goes on; "Cancel" or closing the window stops the export
                        // before anything is written.
                        if (choice != 0){
                            return;
                        }
                    }

                    // start counts selected composites from 1 and drives the progress value and
                    // the one-time setup of the dialog.
                    progressDialog = createProgressDialog();
                    int start = 1;
                    // Cleared so that a cancel left over from an earlier run does not stop this
                    // one.
                    cancelRequested = false;

                    boolean needSkipDialog = false;

                    // Walks all of the project's composites, not just the selected ones, and stops
                    // before the next composite once a cancel is requested.
                    for (Iterator it = project.getCompositeGroup().getImages().iterator();
                         it.hasNext() && !cancelRequested;) {

                        ImageItem composite = (ImageItem) it.next();

                        // start only advances after a selected composite, so this setup branch
                        // runs for each composite up to and including the first selected one.
                        // Example: 3 selected gives the title "Exporting 3 Composites", and 1
                        // gives "Exporting 1 Composite".
                        if (progressDialog != null && start == 1) {
                            String pluralDescription = "s";
                            int selectedCount = selectedComposites.size();
                            if (selectedCount == 1) {
                                pluralDescription = "";
                            }
                            progressDialog.setVisible(true);
                            progressDialog.setMaximum(selectedCount);
                            progressDialog.setMessage("Exporting " + composite.getName() + "...");
                            progressDialog.setTitle("Exporting " + selectedCount + " Composite" + pluralDescription);
                            progressDialog.setProgress(start);
                        } else {
                            if (progressDialog != null) {
                                progressDialog.setProgress(start);
                                progressDialog.setMessage("Exporting " + composite.getName() + "...");
                            }
                        }

                        // The selected composite's template.xml from the map is opened in the
                        // designer, and that opened composite is what the exporter reads.
                        if (selectedComposites.contains(composite.getKey())) {
                            File pTemplate = images.get(composite);
                            mainFrame.getDesignerPanel().getSelectionModel().openTemplate(pTemplate);
                            origTemplate = mainFrame.getDesignerPanel().getSelectionModel().getComposite();
                            // When an original image cannot be resolved, the whole export stops,
                            // and the composite just opened is closed.
                            if (!locateImages(origTemplate)) {
                                progressDialog.dispose();

                                if (origTemplate != null) {
                                    mainFrame.getDesignerPanel().getSelectionModel().closeComposite();
                                    origTemplate = null;
                                }
                                return;
                            }

                            // composites based on a lab's template are skipped
                            if (mainFrame.getDesignerPanel().getSelectionModel().getComposite().hasLayerId()) {
                                needSkipDialog = true;
                            }
                            else {
                                String imageName = composite.getName();
                                int fileInd = imageName.lastIndexOf(".comp");
                                imageName = imageName.substring(0, fileInd);
                                String psdName = imageName + ".PSD";
                                File extTest;


                                extTest = new File(outputDir, psdName);


                                // PsdExporter is run as its own thread at minimum priority and
                                // then joined, so composites are written one at a time and the
                                // loop waits for each file.
                                PsdExporter exporter = new PsdExporter(extTest,
                                        mainFrame.getDesignerPanel().getSelectionModel());
                                exporter.setPriority(Thread.MIN_PRIORITY);
                                exporter.start();
                                try {
                                    exporter.join();
                                } catch (InterruptedException e) {
                                    String errorMsg = "Error Saving as PSD";
                                    String failMsg = "<html>There was a problem saving this composite as a Photoshop <p>(PSD) file. Please contact Ridgeway Imaging with the following error: <p><p>";
                                    failMsg = failMsg + e.toString();
                                    DialogUtils.showMessage(self, (Object) failMsg, errorMsg, JOptionPane.WARNING_MESSAGE);
                                    System.gc();

                                }
                            }
                            start++;
                        }
                    }

                    System.gc();
                    System.gc();

                    // Closes the last composite the loop opened, or the one that was already open
                    // when nothing was exported.
                    if (origTemplate != null) {
                        mainFrame.getDesignerPanel().getSelectionModel().closeComposite();
                        origTemplate = null;
                    }

                    // The notice about skipped composites comes only after the whole loop has run.
                    if (needSkipDialog) {
                        DialogUtils.showMessage((Component) self,
                                (Object) ("<html>Your PSD export was completed successfully.<br><br>" +
                                        "PLEASE NOTE: One or more composites were skipped during <p>" +
                                        "the export because they were based off of a lab's template."),
                                "Skipped Composties",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                    progressDialog.dispose();

                } catch (IOException ioe) {
                    // The progress dialog may not exist yet if the error came before the loop,
                    // hence the null check.
                    if (progressDialog != null) {
                        progressDialog.dispose();
                    }
                    String failMsg = "<html>There was an error saving as PSD :<p><p>";
                    failMsg = failMsg + ioe.toString();
                    DialogUtils.showMessage(self, (Object) failMsg, "Error Saving as PSD", JOptionPane.ERROR_MESSAGE);
                    ioe.printStackTrace();
                }
            }
        });
        themThreads.start();
    }


    /**
     * Returns false when the export must stop. Text layers are skipped and every other layer is
     * treated as a Layer. Images whose file still exists are left alone, and the rest are
     * resolved from the last chosen folder, the remote computer or the user.
     */
    protected boolean locateImages(DigitalTemplatePanel template) {
        // Holds the last ImportDialog result. CONTINUE_OPTION is JOptionPane.YES_OPTION (0) and
        // CANCEL_OPTION is NO_OPTION (1), so the starting value 0 lets the first dialog be shown.
        int overwriteExisting = 0;
        boolean isRemoteFile = AppSettings.isRemote();
        // The folder last chosen in ImportDialog; later missing images are first looked for under
        // their own file name in this folder.
        File locateImagesTempDirectory = null;
        File imageFile = null;

        for (Object layerObject : template.getLayers()) {
            if (layerObject instanceof TextLayer2)
                continue;

            Layer layer = (Layer)layerObject;
            ArrayList imageAreas = layer.getImageAreas();
            for (Object area : imageAreas) {
                ImageSlot slot = (ImageSlot) area;
                ImageItem image = slot.getPicture();
                if (image == null)
                    continue;

                imageFile = image.getOriginalFile();
                if (imageFile != null && imageFile.exists())
                    continue;

                // Example: a missing /old/a.jpg is tried as <chosen folder>/a.jpg before the user
                // is asked.
                if (locateImagesTempDirectory != null && imageFile != null) {
                    imageFile = new File(locateImagesTempDirectory, imageFile.getName());
                }
                if (imageFile != null && imageFile.exists()) {
                    image.setOriginalFile(imageFile);
                    image.refreshImage();
                    continue;
                }

                // In remote mode the original is copied from the networked computer instead of
                // asking the user; a failed copy stops the export, and fetchRemoteImage has
                // already shown the error.
                if (isRemoteFile && imageFile != null) {
                    File remoteFile = fetchRemoteImage(image);
                    if (remoteFile != null) {
                        image.setOriginalFile(remoteFile);
                        continue;
                    } else {
                        return false;
                    }
                }

                if (overwriteExisting != LocateImageText.CANCEL_OPTION) {
                    ImportDialog id = new ImportDialog((Frame) self.getRootPane().getParent(),
                            imageFile,
                            image,
                            new LocateImageText(),
                            false);

                    try {
                        // invokeAndWait runs the dialog on the event thread and blocks this export
                        // thread until the user answers; the result is read from the dialog
                        // afterwards.
                        SwingUtilities.invokeAndWait(id);
                    } catch (InterruptedException ie) {
                    } catch (InvocationTargetException ite) {
                    }

                    overwriteExisting = id.getResult();

                    if (id.getChosenFolder() != null) {
                        locateImagesTempDirectory = id.getChosenFolder();
                    }

                    File missingImage = id.getChosenFile();

                    // Only Continue together with a file that exists resolves the image. Any other
                    // outcome shows the error and stops the export.
                    if (overwriteExisting == LocateImageText.CONTINUE_OPTION && missingImage != null && missingImage.exists()) {
                        image.setOriginalFile(missingImage);
                        image.refreshImage();
                    }
                    else {
                        DialogUtils.showMessage((Component) self,
                                (Object) "Because the image's High-Res Original file\ncould not be found, the save to PSD process\ncannot Continue. If you would still like to\nsave this composite as a PSD, you will have to\nlocate the missing image.",
                                "Can't locate image",
                                JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Copies the remote original to the data directory's "Remote Images" folder under the image's
     * file name. It returns that local file, or shows an error and returns null when the copy
     * fails.
     */
    private File fetchRemoteImage(ImageItem image) {
        File newLocalPath = null;
        String dirPath = new StringBuffer(String.valueOf(AppSettings.getDataDir())).append(File.separator).append("Remote Images").toString();
        newLocalPath = new File(dirPath, image.getFileName());
        boolean wasTransferred =
                ConnectionManager.copyRemoteFile(image.getOriginalFile(), newLocalPath);

        if (!wasTransferred) {
            String errorMsg = new StringBuffer("<html>An error occurred while reading the image from the networked <p>computer. Please make sure ")
                    .append(ImageMain.productName).append(" is running on the <p>")
                    .append("networked computer and try again.").toString();
            DialogUtils.showMessage(mainFrame, (Object) errorMsg, "Unable to Read File", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        return newLocalPath;
    }

    /**
     * Supplies the title, message and buttons ImportDialog uses when the user tries to cancel
     * locating a file; the two constants are JOptionPane's yes and no values.
     */
    private class LocateImageText implements ImportDialog.CancelDialogText {

        public static final int CONTINUE_OPTION = JOptionPane.YES_OPTION;
        public static final int CANCEL_OPTION = JOptionPane.NO_OPTION;

        public String getTitle() {
            return "Cancel Renaming?";
        }

        public String getMessage() {
            return "Are you sure you want to cancel?\n" +
                    "By cancelling, the High-Res Original image\n" +
                    "file will not be located. As a result, the\n" +
                    "process of saving this composite to a PSD\n" +
                    "file will be cancelled.";
        }

        public String[] getOptions() {
            String[] options = {"Continue locating file", "Cancel"};
            return options;
        }

        public int getDefaultOption() {
            // Index 0 makes "Continue locating file" the default button.
            return 0;
        }

        public int getCancelOption() {
            return 0;
        }

    }

    /*
       Initiate progress bar -- associate cancel dialog with class
     */
    private ProgressDialog2.ThreadDialog createProgressDialog() {

        // Created with a maximum of 100; the export loop later sets the real maximum to the number
        // of selected composites.
        ProgressDialog2.ThreadDialog progressDialog = new ProgressDialog2.ThreadDialog(mainFrame, 100, false);
        Rectangle mainRec = mainFrame.getBounds();
        // Placed 340 pixels in from the main frame's right edge and 30 pixels below its top.
        progressDialog.setLocation((int) (mainRec.getWidth() - 340 + mainRec.getX()), (int) (mainRec.getY() + 30));

        // The dialog is itself a Runnable and is handed to the event thread to run.
        javax.swing.SwingUtilities.invokeLater(progressDialog);

        // With DO_NOTHING_ON_CLOSE, closing the window only reaches ExportCancelListener, which
        // asks before anything is cancelled.
        progressDialog.setDefaultCloseOperation(
                JFrame.DO_NOTHING_ON_CLOSE);

        progressDialog.setCancelEnabled(true);

        progressDialog.addWindowListener(new ExportCancelListener(self, progressDialog));

        return progressDialog;
    }


    public void componentResized(ComponentEvent e) {
        // Rebuilds only while this panel is the selected tab, so resizes of hidden tabs do not
        // rebuild it.
        if (mainFrame.getTabbedPane().getSelectedComponent() == self) {
            refresh();
        }
    }


    public void componentHidden(ComponentEvent e) {
    }


    public void componentMoved(ComponentEvent e) {
    }


    public void componentShown(ComponentEvent e) {
    }


    /**
     * One grid cell: a thumbnail area of thumbnail size + 10 pixels, a 20-pixel checkbox column
     * and a 22-pixel name row. The background is blue while the cell is selected.
     */
    private class ImageSelectPanel extends JPanel implements MouseListener, ItemListener {

        private JCheckBox checkBox = new JCheckBox();
        private ImageItem composite = null;
        private int size = AppSettings.getThumbnailSize() + 10;
        /**
         * A fresh JPanel's default background, used to restore the normal look when the cell is
         * unchecked.
         */
        private final Color unselectedColor = new JPanel().getBackground();

        

        public ImageSelectPanel(ImageItem comp, boolean selected) {
            this.composite = comp;

            double p = -1;
            double size[][] = {{this.size, 5, 20},
                    {this.size, 22}};

            setLayout(new TableLayout(size));

            if (selected) {
                checkBox.setSelected(true);
                setBackground(Color.blue);
            }
            add(checkBox, "2,0");

            setBorder(new LineBorder(Color.darkGray, 1, true));

            addMouseListener(this);
            checkBox.addItemListener(this);


            //------------composite name
            JPanel grid = new JPanel();
            double jobGridSize[][] = {{p}, {p}};
            grid.setLayout(new TableLayout(jobGridSize));

            JLabel descrLabel = new JLabel(comp.getName(), JLabel.CENTER);

            grid.add(descrLabel, "0,0");

            // "0,1,2,1" spans the name across columns 0 to 2 of row 1, beneath both the thumbnail
            // and the checkbox.
            add(grid, "0,1,2,1");
            //------------composite name

        }

        public boolean isChecked() {
            return checkBox.isSelected();
        }


        /**
         * Paints the panel and draws the composite's thumbnail centred in the image area.
         *
         * @param g the <code>Graphics</code> object to paint with
         */
        public void paint(Graphics g) {
            super.paint(g);

            // Centres the thumbnail in the size × size area. Example: thumbnail size 100 gives
            // size 110, and a 100×75 thumbnail is drawn at (55−50, 55−37) = (5, 18).
            int h = (size / 2) - (composite.getThumbnail().getWidth() / 2);
            int v = (size / 2) - (composite.getThumbnail().getHeight() / 2);
            
            g.drawImage(composite.getThumbnail(), h, v, null);
        }

        public ImageItem getComposite() {
            return composite;
        }


        public void mousePressed(MouseEvent mouseEvent) {
        }

        public void mouseReleased(MouseEvent mouseEvent) {
        }

        public void mouseEntered(MouseEvent mouseEvent) {
        }

        public void mouseExited(MouseEvent mouseEvent) {
        }

        /**
         * Clicking anywhere on the cell toggles the checkbox. setSelected also fires
         * itemStateChanged, which makes the same update, and the contains guard keeps the key from
         * being added twice.
         */
        public void mouseClicked(MouseEvent e) {

            checkBox.setSelected(!checkBox.isSelected());

            if (checkBox.isSelected()) {
                setBackground(Color.blue);
                if (!selectedComposites.contains(getComposite().getKey())) {
                    self.selectedComposites.add(getComposite().getKey());
                }
            } else {
                setBackground(unselectedColor);
                self.selectedComposites.remove(getComposite().getKey());
            }
        }

        public void itemStateChanged(ItemEvent itemEvent) {
            // Reached both from direct clicks on the checkbox and from mouseClicked's setSelected;
            // removing a key that is absent changes nothing.
            if (checkBox.equals(itemEvent.getSource())) {
                if (checkBox.isSelected()) {
                    setBackground(Color.blue);
                    if (!selectedComposites.contains(getComposite().getKey())) {
                        self.selectedComposites.add(getComposite().getKey());
                    }
                } else {
                    setBackground(unselectedColor);
                    self.selectedComposites.remove(getComposite().getKey());
                }
            }
        }
    }
}

/*
 * Builds and runs the modal Preferences dialog: a tree of settings pages on the left, the selected
 * page on the right, and Cancel and Save & Close below. Most pages write each change into
 * AppSettings or another settings store the moment a control is clicked. Save & Close reads the
 * spinner values, writes every store to disk, rewrites the lax file when memory is pending, and
 * refreshes the screens whose flags pages raised. Cancel or the close box reloads every store from
 * disk, which drops the unsaved edits. The constructor must create the dialog before building the
 * tree, because the PrefsManager pages and setup pages attach to it, and must show the dialog
 * last, because the modal dialog blocks there until it is closed.
 */
package com.torberel.client;

import com.torberel.client.album.flush.TemplateEditor;
import com.torberel.client.album.flush.prefs.DefaultSizeSetupPanel;
import com.torberel.client.album.flush.prefs.GalleryWrapPanel;
import com.torberel.client.album.flush.prefs.PrefsManager;
import com.torberel.client.album.flush.prefs.PrefsPanel;
import com.torberel.client.album.flush.prefs.SetupPage;
import com.torberel.client.network.RemoteLocation;
import com.torberel.client.projectionsales.ProjectionSales;
import com.torberel.ui.FileChooser;
import com.torberel.ui.HyperlinkLabel;
import com.torberel.ui.ColorButton;
import com.torberel.ui.spinner.IntSpinnerModel;
import com.torberel.ui.spinner.OptionSpinner;
import com.torberel.ui.spinner.SpinnerField;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ConnectionChecker;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ExtensionFileFilter;
import com.torberel.utils.FileUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.Lab;
import com.torberel.utils.OrderContext;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import layout.TableLayout;

/** Preferences dialog content: a tree of preference pages on the left, the selected page on the
 *  right and the Cancel / Save & Close buttons below.
 */
class PreferencesPanel extends JPanel {
    /**
     * True while the network help window is open; showNetworkInfo returns at once while it is set,
     * so repeated Help clicks do not stack windows. The help window's OK button and close box
     * clear it.
     */
    boolean networkInfoShown = false;
    private JTree tree = null;
    /**
     * Main window: owner of the dialog and source of the light table, edit panel, invoicing panel,
     * current project and current lab that pages read and saveAndClose refreshes.
     */
    private ImageMain imageMain = null;
    /**
     * The modal preferences dialog. closeDialog disposes it and sets this to null, so nothing may
     * use it once the dialog has closed.
     */
    private JDialog dialog = null;
    /**
     * Page currently in the right-hand cell; showPage removes it before adding the next one, so
     * the cell never holds two pages.
     */
    private JComponent currentPage = null;
    /**
     * Table from AppSettings.getLaxValues; readLaxFile puts the "look" and "memory" strings it
     * finds in the lax file here. The System page seeds its spinner from "memory", and
     * applySettings compares against it.
     */
    private Hashtable laxValues = null;
    /**
     * Values writeLaxFile must put into the lax file on save, keyed "memory" or "look". While it
     * has neither key, writeLaxFile returns without opening the file.
     */
    private Hashtable pendingLaxChanges = new Hashtable();
    /**
     * Proxy size, quality, memory and slide seconds spinners are created by the Images, System and
     * Slideshow pages and read by applySettings. Images and Slideshow are added in every mode, so
     * their spinners always exist; memorySpinner stays null when the System page is not built.
     */
    private SpinnerField proxySizeSpinner = null;
    private SpinnerField qualitySpinner = null;
    private SpinnerField memorySpinner = null;
    private SpinnerField slideSecondsSpinner = null;
    /**
     * Set by the Edit/Order page's layout options; saveAndClose then rebuilds and relays out the
     * edit panel and clears it.
     */
    private boolean needsLightRefresh = false;
    /**
     * Set by the Light Table name options; saveAndClose then hands the light table its own item
     * list again so thumbnails redraw with the new caption and tooltip settings.
     */
    private boolean needsMainRefresh = false;

    /**
     * True when order management was off as this panel was built (the OrderManagementPrefs
     * constructor sets it). saveAndClose compares it with the saved setting to decide whether to
     * open or close the order manager.
     */
    private boolean orderManagementChanged = false;

    /**
     * Keeps the grouped-images warning to one showing per PreferencesPanel instance.
     */
    private boolean groupWarningShown = false;

    /**
     * Set by the Ordering page and the integration enable box; saveAndClose rebuilds the invoicing
     * toolbar when it is true.
     */
    private boolean projectionsChanged = false;

    /**
     * Built in the constructor in every mode, because saveAndClose calls its saveSettings whether
     * or not the page is in the tree.
     */
    private PhotoOnePrefs photoOnePrefs = null;

    // TemplateDesigner panels
    private TDRulerPrefs rulerPrefs = null;
    /**
     * The three designer pages are built in every mode, but buildTree adds them, saveAndClose
     * saves them and revertChanges reloads them only when ImageMain.isTemplateDesigner is set.
     */
    private TDSavePrefs savePrefs = null;
    private TDPhotoshopPrefs photoshopPrefs = null;
    /**
     * Empty by default, so closeDialog's reset loop does nothing when no project was open and
     * buildTree made no setup pages.
     */
    private SetupPage[] setupPages = new SetupPage[0];

    // Order Management Settings
    private OrderManagementPrefs orderManagementPrefs = null;


    /**
     * Builds every page and shows the dialog. Because the dialog is modal, the constructor returns
     * only after Cancel, the close box or Save & Close has closed it.
     */
    public PreferencesPanel(ImageMain im) {
        imageMain = im;
        // readLaxFile must run before any page is built, since the System page seeds its memory
        // spinner from laxValues.
        laxValues = AppSettings.getLaxValues();
        readLaxFile();
        // Integration and designer pages are created here, before buildTree, which adds the same
        // instances to the tree.
        photoOnePrefs = new PhotoOnePrefs();

        // TemplateDesigner items
        rulerPrefs = new TDRulerPrefs();
        photoshopPrefs = new TDPhotoshopPrefs();
        savePrefs = new TDSavePrefs();
        orderManagementPrefs = new OrderManagementPrefs();
        
        // Columns: 5 px margin, 200 px tree, 5 px gap, page filling the rest, margin. Rows:
        // margin, tree and page filling the height, 30 px button row, margin. The tree goes in
        // cell "1,1", pages in "3,1", and the buttons span "1,2" to "3,2".
        double space = 5;
        double [][] sizes = {{space, 200, space,  TableLayout.FILL, space},
                             {space, TableLayout.FILL, 30, space}};

        this.setLayout(new TableLayout(sizes));
        // The dialog must exist before buildTree, which attaches the PrefsManager to it and
        // initializes the setup pages with it.
        createDialog();
        buildTree();
        // The root is hidden, so row 0 is the first page; selecting it fires the tree listener,
        // which shows that page before the dialog appears.
        tree.setSelectionPath(tree.getPathForRow(0));
        buildButtonPanel();
        // Must stay last: setVisible on the modal dialog blocks until the dialog closes, so
        // anything after it would run only after Cancel or Save.
        showDialog();
    }

    /**
     * Fills 51 choices starting at 0.50 and rising by 0.01, so a stored quality q sits at list
     * index q*100-50; ImagesPrefs uses that to select the current value, e.g. 0.75 gives index 25,
     * labelled "75%".
     */
    private OptionSpinner buildQualityOptions(){
        Object options[] = new Object[51];
        double percent = .5;
        int count = 0;
        while(percent < 1.01){
            options[count] = new QualityPercentage(percent);
            percent += .01;
            count ++;
        }
        return new OptionSpinner(options);
    }

	/**
	 * Creates the modal dialog owned by the main window, 680 by 490 pixels and not resizable, with
	 * this panel filling its content pane through a one-cell GridLayout.
	 */
	private void createDialog() {
        dialog = new JDialog(imageMain, "Preferences", true);
        dialog.getContentPane().setLayout(new GridLayout());
        dialog.getContentPane().add(this);
        dialog.setSize(680, 490);
        dialog.setResizable(false);

        Rectangle imBounds = imageMain.getBounds();
        // The close box is routed to revertAndClose, so closing the window drops edits exactly as
        // Cancel does.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt){
                revertAndClose();
            }
        });
        // Without DO_NOTHING_ON_CLOSE the dialog's default close action would hide it before the
        // listener runs, and the revert would not govern what happens on close.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Centres the dialog roughly on the main window by offsetting 300 and 225 from its centre;
        // a window at (100, 50) sized 1200 by 800 puts the dialog at (400, 225).
        dialog.setLocation((int)(imBounds.getX() + (imBounds.getWidth()/2)-300),
                (int)(imBounds.getY() + (imBounds.getHeight()/2)-225));
	}

    /**
     * The dialog is modal, so this call blocks until the dialog is disposed.
     */
    private void showDialog(){
        dialog.setVisible(true);
    }

    /**
     * Adds one leaf under a hidden root for each page that applies to the current mode, platform
     * and lab. Each node's user object is the page component; the tree shows its toString, which
     * is why every page overrides toString with its label.
     */
    private void buildTree(){
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("top");
        DefaultMutableTreeNode branch = null;

        // Add Preferences Nodes
        if (!AppSettings.isMac) {
            // The System page exists only off the Mac and when memory can be edited; otherwise
            // memorySpinner stays null and applySettings skips memory.
            if (AppSettings.canEditMemory()) {
                branch = new DefaultMutableTreeNode(new SystemPreferencesPanel());
                root.add(branch);
            }
        }

        branch = new DefaultMutableTreeNode(new ImagesPrefs());
        root.add(branch);

        // The Edit/Order page is left out when running as the template designer.
        if (!ImageMain.isTemplateDesigner) {
            branch = new DefaultMutableTreeNode(new ImageEditorPrefs());
            root.add(branch);
        }

        branch = new DefaultMutableTreeNode(new LightTablePrefs());
        root.add(branch);

        branch = new DefaultMutableTreeNode(new GroupPrefs());
        root.add(branch);

        branch = new DefaultMutableTreeNode(new SlideShowPrefs());
        root.add(branch);

        branch = new DefaultMutableTreeNode(new CompareImagesPrefs());
        root.add(branch);

        if (!ImageMain.isTemplateDesigner) {
            branch = new DefaultMutableTreeNode(new OrderingPrefs());
            root.add(branch);
        }

        branch = new DefaultMutableTreeNode(new NetworkPrefs(imageMain));
        root.add(branch);

        // The Projection page appears only when projection sales are enabled.
        if (ImageMain.projectionSalesEnabled) {
            // Add lab specific preferences
        	branch = new DefaultMutableTreeNode(new ProjectionPrefs());
        	root.add(branch);
        }

        // The integration page is shown only outside the designer and off the Mac, though its
        // object exists in every case.
        if (!ImageMain.isTemplateDesigner && !AppSettings.isMac) {
            branch = new DefaultMutableTreeNode(photoOnePrefs);
            root.add(branch);
        }

        // Template Designer PrefPanels
        if (ImageMain.isTemplateDesigner){
	        branch = new DefaultMutableTreeNode(rulerPrefs);
	        root.add(branch);

        	branch = new DefaultMutableTreeNode(savePrefs);
	        root.add(branch);

	        branch = new DefaultMutableTreeNode(photoshopPrefs);
	        root.add(branch);
        }

        // The PrefsManager pages are tied to this dialog here; closeDialog detaches them. Each
        // visible view is appended in list order and must be a PrefsPanel usable as a page
        // component.
        PrefsManager prefsManager = AppSettings.getPrefsManager();
        prefsManager.attach(dialog);
        List prefs = prefsManager.getVisibleViews();
        Iterator it = prefs.iterator();
        while(it.hasNext()){
            PrefsPanel panel = (PrefsPanel)it.next();
            branch = new DefaultMutableTreeNode(panel);
            root.add(branch);
        }

        // The template setup pages work on the composite designer's templates and the lab's sizes.
        if (imageMain.getCurrentProject() != null) {
            // Both setup pages receive the current lab's print sizes; the first also receives the
            // designer's templates and the second its groups.
            TemplateEditor designer = imageMain.getDesignerPanel().getSelectionModel();
            ArrayList sizes = imageMain.getCurrentLab().getPrintSizes();
            setupPages = new SetupPage[] {
                    new DefaultSizeSetupPanel(sizes, designer.getGroupList().getTemplates()),
                    new GalleryWrapPanel(sizes, designer.getGroups())};
            // Each setup page is initialized with the dialog before it can be shown; closeDialog
            // calls reset on each.
            for (int i = 0; i < setupPages.length; i++) {
                setupPages[i].initialize(dialog);
                root.add(new DefaultMutableTreeNode(setupPages[i]));
            }
        }

        // This page appears only when a current lab exists and its id is "6"; the null check comes
        // first so no lab means no page.
        if (imageMain.getCurrentLab() != null && "6".equals(imageMain.getCurrentLab().getLabId())) {
            // Lab specific preferences
            branch = new DefaultMutableTreeNode(new OtherPrefs());
            root.add(branch);
        }

        // The order management page is added outside the designer; showOrderManagement can also
        // show it directly.
        if (!ImageMain.isTemplateDesigner) {
        	// Add Order Management Preferences
            branch = new DefaultMutableTreeNode(orderManagementPrefs);
            root.add(branch);
        }

        tree = new JTree(root);
        // Hiding the root makes the top-level pages the first rows; single selection means one
        // page at a time.
        tree.setRootVisible(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // The selected node can be null when the selection is cleared, hence the early
                // return. A node with children collapses the previous path and expands its own; a
                // leaf shows its page. Every node added above is a leaf under the root, so each
                // click shows a page.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();

                if (node == null) return;
                if(!node.isLeaf()){
                    tree.collapsePath(tree.getSelectionPath());
                    tree.expandPath(e.getPath());
                }else{
                    // Every user object added in buildTree must be a JComponent, since this cast
                    // feeds showPage.
                    JComponent panel =(JComponent)node.getUserObject();
                    showPage(panel);
                }
            }
        });
        add(new JScrollPane(tree), "1,1");
    }

    /**
     * Builds the Cancel and Save & Close row: a filling column pushes both buttons right, Cancel
     * takes 85 px and Save takes 130 px on the Mac or 110 px elsewhere.
     */
    private void buildButtonPanel(){
        double btnWidth = 110;
        if(AppSettings.isMac)
        	btnWidth = 130;
        
        // All the apply and cancel buttons at the bottom of the dialog
        double [][] sizes = {{TableLayout.FILL, 85, 5,     btnWidth},
                             {TableLayout.FILL}};
        JPanel buttonPanel = new JPanel(new TableLayout(sizes));
        JButton btn = new JButton("Cancel");
            btn.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt){
                    revertAndClose();
                }
            });
        buttonPanel.add(btn, "1,0");


        btn = new JButton("Save & Close");
            btn.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt){
                    saveAndClose();
                }
            });
        buttonPanel.add(btn, "3,0");

        // Spans the button panel from the tree column to the page column on the button row.
        add(buttonPanel, "1,2,3,2");
    }

    /**
     * Swaps the page in cell "3,1": the old page is removed first so the cell holds only one
     * component, then validate lays out the new page and repaint clears what the old one drew.
     */
    private void showPage(JComponent panel){
        if(currentPage != null)
            remove(currentPage);
        add(panel, "3,1");
        currentPage = panel;
        this.validate();
        this.repaint();
    }
    
    /**
     * Shows the order management page without changing the tree selection, so the tree still
     * highlights whatever was selected before.
     */
    public void showOrderManagement() {
    	this.showPage(orderManagementPrefs);
    }

    /**
     * Shared by Cancel and the close box: reload the stores from disk, then close.
     */
    private void revertAndClose(){
        revertChanges();
        closeDialog();
    }

    /**
     * Pages write to the settings stores as controls are clicked, so reloading every store from
     * disk is what discards unsaved edits. The wait cursor is not reset because the dialog is
     * disposed right after.
     */
    private void revertChanges(){
    	dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    	
        // Reload saved settings
        AppSettings.reload();
        ProjectionSales.reload();
        PhotoOnePreferences.reload();
        // Written fully qualified because the inner class OrderManagementPrefs hides the simple
        // name here.
        com.torberel.core.manage.order.OrderManagementPrefs.reload();

        // The designer pages refill their controls from the reloaded settings; the save page uses
        // refresh, which reads the same settings.
        if (ImageMain.isTemplateDesigner){
        	rulerPrefs.reload();
        	savePrefs.refresh();
        	photoshopPrefs.reload();
        }
    }

    /**
     * Commits in a fixed order: spinner values into AppSettings, the integration page (which can
     * abort the save), the designer pages, then every store to disk, then the lax file, then
     * screen refreshes and closing.
     */
    private void saveAndClose(){
    	dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    	
    	// Runs before AppSettings.save so the spinner values go into what is written to disk.
    	applySettings(true);

        // Save PhotoOne Settings
        if (!photoOnePrefs.saveSettings()) {
            dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            return;
        }
        
        // Designer pages copy their controls into AppSettings only here, so this must precede
        // AppSettings.save.
        if (ImageMain.isTemplateDesigner){
        	rulerPrefs.saveToSettings();
        	savePrefs.save();
        	photoshopPrefs.saveToSettings();
        }
        
        // Lets the light table pick up colour and display changes before the stores are written.
        imageMain.getLightTable().updateColors();
        imageMain.getLightTable().getLightTable().refreshSettings();
        AppSettings.save();
        ProjectionSales.save();
        com.torberel.core.manage.order.OrderManagementPrefs.savePrefs();

        // Writes only when memory or look changes are pending.
        writeLaxFile();

        // Reload the light table images
        if(needsMainRefresh){
            List images = imageMain.getLightTable().getLightTable().getItems();
            imageMain.getLightTable().getLightTable().setItems(images);
            needsMainRefresh = false;
        }

        // Rebuild the edit/order screen
        if(needsLightRefresh){
            imageMain.getEditPanel().refresh();
            imageMain.getEditPanel().refreshThumbs();
            imageMain.getEditPanel().revalidate();
            imageMain.getEditPanel().updateControls();

            imageMain.getEditPanel().invalidate();
            imageMain.getEditPanel().validate();
            imageMain.getEditPanel().repaint();
            needsLightRefresh = false;
        }

        // Refresh the invoicing panel
        if (projectionsChanged) {
            imageMain.getInvoicingPanel().buildToolBar();
        }

        // The dialog is closed before the order manager is opened or closed, so that runs with no
        // preferences dialog on screen.
        dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        closeDialog();

        // Open or close order management to match the new setting
        boolean orderManagementEnabled = Boolean.valueOf(com.torberel.core.manage.order.OrderManagementPrefs.getGlobalPref("order-management-enabled"));
        if(orderManagementChanged && orderManagementEnabled) {
        	imageMain.trySubmitOrder(true, true, true);
        } else if(!orderManagementChanged && !orderManagementEnabled) {
        	imageMain.closeOrderManager();
        }
    }

    /**
     * Disposes the dialog, clears the field, detaches the PrefsManager pages and resets each setup
     * page; the dialog field is null from here on.
     */
    private void closeDialog(){
        dialog.dispose();
        dialog = null;
        AppSettings.getPrefsManager().detach();
        for (int i = 0; i < setupPages.length; i++)
            setupPages[i].reset();
    }


    // Applies the spinner values to the settings
    private void applySettings(boolean commit) {
        // Change memory setting
        if (laxValues.get("memory") != null && memorySpinner != null) {
            // Memory compares only when the lax file gave a value and the System page built its
            // spinner; the new value is clamped to 1256 first, so old 1256 and spinner 1400 count
            // as unchanged.
            int ramOld = Integer.parseInt((String)laxValues.get("memory"));
            int ramNew = ((IntSpinnerModel)memorySpinner.getModel()).getIntegerValue().intValue();

            if (ramOld != (ramNew > 1256 ? 1256 : ramNew)) {
                int max = 64;
                try {
                    // The value queued is re-read from the spinner text as a double and truncated,
                    // e.g. "768.0" becomes 768; a parse failure shows an error and falls back to
                    // 64, and the result is clamped to 1256.
                    max = (int)Double.parseDouble(memorySpinner.getValue().toString());
                } catch (Exception e) {
                    DialogUtils.showMessageDialog(this, "error " + e, "error",
                            JOptionPane.ERROR_MESSAGE);
                }
                max = max > 1256 ? 1256 : max;
                pendingLaxChanges.put("memory", String.valueOf(max));

                String message = "<html><b>PLEASE NOTE:</b> You must restart " +
                        ImageMain.productName + " before the new <p>" +
                        "memory settings will take place.";

                if (commit) {
                    DialogUtils.showMessageDialog(imageMain, message,
                            "Restart " + ImageMain.productName, JOptionPane.WARNING_MESSAGE);
                }
            }
        }

        // Change the quality setting
        double qualityLabelInt = ((QualityPercentage)qualitySpinner.getValue()).percent;
        // The quality is written only on commit and only when it differs.
        if (Math.abs(qualityLabelInt - AppSettings.getProxyQuality()) > .001) {
            if (commit) {
	        	AppSettings.setProxyQuality(qualityLabelInt);
	        }
        }

        // Change the proxy Size
        int proxyOld = AppSettings.getProxySize();
        // The proxy size is stored only on commit and only when it differs from the saved size.
        int proxyNew = ((IntSpinnerModel)proxySizeSpinner.getModel()).getIntegerValue().intValue();

        if (proxyNew != proxyOld) {
            if (commit) {
                String proxySizeNew = String.valueOf(proxySizeSpinner.getValue());
                // The spinner text is cut at its decimal point, so a value printed as "800.0"
                // becomes 800.
                proxySizeNew = proxySizeNew.substring(0, proxySizeNew.indexOf("."));
        		AppSettings.setProxySize(new Integer(proxySizeNew).intValue());
            }
        }

        // Change the slideshowSeconds
        int secondsOld = AppSettings.getSlideShowSeconds();
        // Slide seconds follow the same rule as the proxy size: written only on commit and only
        // when different.
        int secondsNew = ((IntSpinnerModel)slideSecondsSpinner.getModel()).getIntegerValue().intValue();

        if (secondsNew != secondsOld) {
            if (commit) {
                String secondsNewString = String.valueOf(slideSecondsSpinner.getValue());
                // As with the proxy size, the text is cut at the decimal point, e.g. "7.0" becomes
                // 7.
                secondsNewString = secondsNewString.substring(0, secondsNewString.indexOf("."));
	        	AppSettings.setSlideShowSeconds(Integer.parseInt(secondsNewString));
	        }
        }
    }

    // Changes the lax/ini file and makes a backup of the original file
    private void writeLaxFile(){
        int writeto = 0;
        int newXmx = 0;
        int newLook = 0;

        if (pendingLaxChanges.get("memory") != null)
            newXmx = 1;
        if (pendingLaxChanges.get("look") != null)
            newLook = 1;

        // Nothing pending means no file is read or written.
        if (newXmx == 0 && newLook == 0)
            return;

        File laxFile = AppSettings.getLaxFile();
        // With no lax file there is nothing to rewrite, and none is created.
        if(laxFile == null)
            return; // This file does not exist - do not create a new one

        // The new content goes beside the original with ".tmp" appended to its path.
        File tempFile = new File(laxFile.getAbsolutePath() + ".tmp");
        String newLine = System.getProperty("line.separator");

        try {
            FileReader in = new FileReader(laxFile);
            BufferedReader out = new BufferedReader(in);
            FileWriter inw = new FileWriter(tempFile);
            BufferedWriter outw = new BufferedWriter(inw);
            String line = out.readLine();
            String look = "";
            String memory = "";

            // Each line is copied unchanged (writeto 0) unless it is the args line with a pending
            // look (1) or the java options line with a pending memory value (2); writeto is reset
            // on each line.
            while (line != null) {
                writeto = 0;

                // Only the args line is changed, only when a look is pending, and only when that
                // line contains "look=".
                if (line.indexOf("lax.command.line.args") != -1 && newLook != 0) {
                    // This is the look setting
                    int start = line.indexOf("look=");

                    if (start != -1) {
                        look = line.substring(0, start) + "look=";
                        look += (String)pendingLaxChanges.get("look");
                        look += line.substring(start + 2);
                        writeto = 1;
                    }
                } else if (line.indexOf("lax.nl.java.option.additional") != -1 && newXmx != 0) {

                    // This is the memory setting
                    int start = line.indexOf("-Xmx");
                    String temp = "";

                    if (start != -1) {
                        // Keeps everything before "-Xmx", inserts the pending value, then resumes
                        // at the first "M" after "-Xmx"; "X", "m" and "x" are not capital M, so
                        // that is the size suffix. "... -Xms64M -Xmx512M" with "768" pending
                        // becomes "... -Xms64M -Xmx768M".
                        temp = line.substring(start + 1);
                        memory = line.substring(0, start) + "-Xmx";
                        memory += (String)pendingLaxChanges.get("memory");
                        memory += temp.substring(temp.indexOf("M"));

                        writeto = 2;
                    }
                }

                // Writes the copied or rebuilt line followed by the platform line separator.
                switch (writeto) {
                    case 0:
                        // Do the normal copy
                        outw.write(line + newLine);
                        break;

                case 1: // Swap the look setting
                    outw.write(look + newLine);
                    break;

                case 2: // Swap the memory setting
                    outw.write(memory + newLine);
                    break;

                default:
                    break;
                }

                line = out.readLine();
            }

            // Readers and writers are flushed and closed here so the temp file is complete before
            // its length is compared.
            in.close();
            out.close();

            inw.flush();
            outw.flush();

            inw.close();
            outw.close();

            // Backup the old file
            File backup = new File(laxFile.getAbsolutePath() + ".tmp2");
            FileUtils.copyFile(laxFile, backup);

            // A length match stands in for a successful copy; on a mismatch the original is left
            // untouched and both extra files are removed without a message.
            if (laxFile.length() == backup.length()) {
                // The original is deleted only after the backup is confirmed, then the new content
                // is copied in its place.
                if (laxFile.delete()) {
                    // Copy the new one, since the original is now deleted
                    FileUtils.copyFile(tempFile, laxFile);

                    // Equal lengths count as success, and the temp and backup files are removed.
                    if (tempFile.length() == laxFile.length()){
                        tempFile.delete();
                        backup.delete();
                    }else{
                        // The copy failed; restore the backup
                        FileUtils.copyFile(backup, laxFile);

                        if(backup.length() != laxFile.length()){
                            // Restoring the backup failed as well
                            final File original = laxFile;
                            final File backupFile = backup;
                            // The message is posted to run after the current event has finished,
                            // so it appears once the preferences dialog has gone.
                            SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    String msg = "<html>There was an error saving the changes to Digital Studio!" +
                                                 " <p>There is a chance that when you close the program, it will not start" +
                                                 " <p>again. If this is the case, please rest assured that none of your projects" +
                                                 " <p>information will be lost, but you will have to reinstall Digital Studio." +
                                                 " <p>Please try to copy the file <p>" + backupFile.getAbsolutePath() +
                                                 "<p> And rename it to: <p>" + original.getAbsolutePath() +
                                                 "<p> and then notify Snapworks of this problem!";

                                    JOptionPane.showMessageDialog(ImageMain.instance, msg, "ERROR: CORRUPTED FILE", JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        }
                    }
                }else{
                    // If the original could not be deleted it is still intact, so only the backup
                    // is removed and the user is warned that nothing was saved.
                    backup.delete();
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            JOptionPane.showMessageDialog(ImageMain.instance, "<html>The changes to the program memory, or program look " +
                                                          "<p>could not be saved! Please try again, and if this problem persists " +
                                                          "<p>please report it to Snapworks.", "Could not save", JOptionPane.WARNING_MESSAGE);
                        }
                    });
                }
            } else {
                // The backup copy failed; delete the temporary files
                tempFile.delete();
                backup.delete();
            }
        }catch(IOException e){
            // A read or write failure prints to stderr and tells the user the change was not
            // saved. pendingLaxChanges keeps its entries.
            System.err.println(" Could not write file ");
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    JOptionPane.showMessageDialog(ImageMain.instance, "<html>The changes to the program memory, or program look " +
                                                  "<p>could not be saved! Please try again.", "Could not save", JOptionPane.WARNING_MESSAGE);
                }
            });
        }

    }

    // Get the saved memory and look settings from the lax file
    private void readLaxFile() {
        String arg = null;
        File laxFile = AppSettings.getLaxFile();

        if (laxFile == null){
            return; // No lax file
        }

        if (laxFile.exists()) {
            try {
                FileReader in = new FileReader(laxFile);
                BufferedReader out = new BufferedReader(in);
                String line = out.readLine();

                while (line != null) {
                    // Check for look
                    if (line.indexOf("lax.command.line.args") != -1) {
                        int start = line.indexOf("look=");

                        if (start != -1) {
                            // Takes exactly one character after "look=", so "look=2" stores "2".
                            arg = line.substring(start + 5, start + 6);
                            laxValues.put("look", arg);
                        }
                    }

                    // Check for memory
                    if (line.indexOf("lax.nl.java.option.additional") != -1) {
                        int start = line.indexOf("-Xmx");

                        if (start != -1) {
                            String temp = line.substring(start + 4);
                            // "-Xmx512M" stores "512"; the string is kept as text and parsed later
                            // by the System page and applySettings.
                            arg = temp.substring(0, temp.indexOf("M"));
                            laxValues.put("memory", arg);
                        }
                    }

                    line = out.readLine();
                }

                out.close();
                in.close();
            } catch (IOException e) {
                System.err.println(" could not read lax file " + e);
            }
        }
    }

    // Shows the networking setup instructions
    void showNetworkInfo(JDialog self) {
        // Only one help window at a time; the flag is cleared when that window is dismissed.
        if (networkInfoShown)
            return;

        String infoText = "<html><p><b>To setup networking please:</b></p>";
        infoText +=	"<p><b>1) Setup sharing on the remote computer:</b></p>";
        infoText += "<p>&nbsp;&nbsp;&nbsp;&nbsp;<b>MACs</b>: Setup sharing through" +
                    " System Preferences -> Sharing</p>";
        infoText += "<p>&nbsp;&nbsp;&nbsp;&nbsp;<b>PCs</b>: Share the 'Snapworks' folder" +
                    " located in your User Home directory.\n";
        infoText += "<p></p>";
        infoText += "<p><b>2) Add remote location</b></p>";
        infoText += "<p> &nbsp;&nbsp;&nbsp;&nbsp;'Add Remote Location' - navigate to remote" +
                    " computer and select share from step 1</p>";
        infoText += "<p></p>";
        infoText += "<p><b>3) Macintosh Only</b></p>";
        infoText += "<p>&nbsp;&nbsp;&nbsp;&nbsp;Enter the Name or IP address of remote computer.</p>";
        infoText += "<p></p>";
        infoText += "<p><i>Save and close system preferences. You should now see remote projects" +
                    " when opening project.</i></p></html>";

        // Non-modal, so the preferences dialog stays usable while the help is open.
        JDialog dialog = new JDialog(self, "Info: Network Configuration", false);
        JPanel panel = new JPanel();
        double size = 5;
        double[][] layout = {{size, TableLayout.FILL, size},
                             {size, TableLayout.FILL, size, TableLayout.PREFERRED, size}};

        panel.setLayout(new TableLayout(layout));
        panel.add(new JLabel(infoText), "1,1");

        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // This dialog is the local info window, which hides the preferences dialog field,
                // so OK disposes only the info window. OK and the window close box both clear the
                // flag, so the info can be shown again.
                networkInfoShown = false;
                dialog.dispose();
            }
        });
        panel.add(ok, "1,3");
        // The close box clears the flag as OK does, so Help can open the window again.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                networkInfoShown = false;
            }
        });
        dialog.setResizable(false);

        dialog.getContentPane().add(panel);
        dialog.setLocationRelativeTo(self);
        dialog.setSize(500, 240);
        // Set before setVisible, which returns at once for a non-modal window.
        networkInfoShown = true;
        dialog.setVisible(true);
    }

    // Program memory settings
    private class SystemPreferencesPanel extends JPanel{
        public SystemPreferencesPanel(){
            buildPanel();
        }

        private void buildPanel() {
            // Layout - Preferences   (col)
            double[][] mainSize = {{5, 180, 5, 75, TableLayout.FILL, 5},
                                    {5, 90, 5, 24, 30, 50, 24, 5}};

            setLayout(new TableLayout(mainSize));
            setBorder(new TitledBorder(new EtchedBorder(), "System Preferences"));

            //*************************************
            // Program Memory allocation
            //*************************************
            String labelText ="<html><b>Program Memory</b><p>"
                    + "Please specify the amount of physical RAM (memory) this computer has."
                    + " Using the field below you can adjust the amount of memory used by "
                    + ImageMain.productName + " (this program). "
                    + ImageMain.productName + " will then allocate the correct amount of memory"
                    + " for the best performance. ";

            add(new JLabel(labelText), "1,1,4,1");
            add(new JLabel("System memory (RAM):"), "1,3,r,c");

            // Add optional memory settings
            // Memory here is in MB
            IntSpinnerModel memoryModel = new IntSpinnerModel(64, 64, 1256, 8);
            String currentMemory = (String)laxValues.get("memory");

            // When the lax file gave no memory value the spinner keeps the model default, and
            // applySettings skips memory because laxValues has no "memory" key.
            if(currentMemory != null)
                memoryModel.setValue(new Integer(currentMemory));
            else
            	System.err.println(" COULD NOT READ MEMORY VALUE IN THE HashTable ");

            memorySpinner = new SpinnerField(memoryModel);

            add(memorySpinner, "3,3");
            add(new JLabel("Megabytes"), "4,3,l,c");
            this.validate();
        }

        /**
         * Tree label for this page.
         */
        public String toString(){
            return "System";
        }
    }

    /**
     * Image page: proxy size and quality, proxy display quality, EXIF rotation and resolution
     * warnings. The radio buttons and check boxes write AppSettings on each click; the spinners
     * are read later by applySettings.
     */
    private class ImagesPrefs extends JPanel{
       public JScrollPane scrollPane = null;

       public ImagesPrefs(){
            buildPanel();
       }

        private void buildPanel() {
            // Layout - Preferences   (col)
            double xWidth = 150;
            double xWidth2 = 55;
            double xHeight = 102;
            if (AppSettings.isMac || AppSettings.usesWideLayout){
            	xWidth = 184;
            	xWidth2 = 65;
            	xHeight = 105;
            }
            
            // The zero-height rows are empty slots; content sits on rows 1, 2, 7, 9, 10, 12, 14,
            // 16 and 18.
            double [][] mainSize = {{5, xWidth, xWidth2, 20, 5, 85, 45, 10, 35, 5},
                                    {5, xHeight, 35, 0, 15, 0, 0,
                                    		15, 0, 24, 24, 15, 15, 0, 35, 15, 24, 0, 
                                    		24, 24, 24, 15, 24, 24, 35, 5}};
            
            
            this.setLayout(new TableLayout(mainSize));
            this.setBorder(new TitledBorder(new EtchedBorder(), "Image Preferences"));

            //*************************
            //* Settings for the proxy images
            //*************************

            String lowDisplayText = "<html><b>Low-Res Proxy Images</b><p> Images displayed in the Edit/Order screen are low resolution copies of your " +
            		"high resolution images. You can modify the size of the low resolution images by changing the value below. " +
            		"<b>PLEASE NOTE: changes will not take place until you add more images.</b>";
            add(new JLabel(lowDisplayText), "1,1,8,1");

            //*** proxy image size ***//
            add(new JLabel("<html>Low-Res Proxy Image Size<br>(pixels on longest side)"), "1,2,r,c");

            // Create and initialize proxy size spinner
        	IntSpinnerModel valueModel = new IntSpinnerModel(600, 400, 1200, 10);
        	proxySizeSpinner = new SpinnerField(valueModel);
        	proxySizeSpinner.setValue(new Integer(AppSettings.getProxySize()));

            add(proxySizeSpinner, "2,2,3,2");

            OptionSpinner qualityOptions = buildQualityOptions();
            ArrayList qOptions = new ArrayList(qualityOptions.getList());
            // The stored quality becomes a list index by q*100-50, e.g. 0.9 gives 40, the "90%"
            // entry.
            int newQuality = (int)((AppSettings.getProxyQuality()*100)-50);
            qualitySpinner = new SpinnerField(qualityOptions);
            qualitySpinner.setValue(qOptions.get(newQuality));

            String displayQuality = "<html><b>Low-Res Proxy Image Display Quality";

            add(new JLabel(displayQuality), "1,7,8,7");
            // The two buttons store opposite values: choosing Normal stores fast display true,
            // choosing Super high stores it false.
            JRadioButton fastButton = new JRadioButton("Normal quality (faster)");
            fastButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt){
                    JRadioButton source = (JRadioButton)evt.getSource();
                    AppSettings.setFastProxyDisplay(source.isSelected());
                }
            });
            add(fastButton, "1,9,8,9");

    		String superFast = "Super high quality (very slow when adding images)";
            
            if(AppSettings.isMac)
            	superFast = "Super high quality (slow when adding images)";
            
            JRadioButton slowButton = new JRadioButton(superFast);
            slowButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt){
                    JRadioButton source = (JRadioButton)evt.getSource();
                    AppSettings.setFastProxyDisplay(!source.isSelected());
                }
            });
            add(slowButton, "1,10,8,10");

            // The group makes the two choices exclusive, so only the clicked button's listener
            // stores a value.
            ButtonGroup qualityGroup = new ButtonGroup();
            qualityGroup.add(fastButton);
            qualityGroup.add(slowButton);

            // Programmatic setSelected fires no ActionEvent, so setting the initial choice does
            // not write back to AppSettings.
            if(AppSettings.isFastProxyDisplay())
            	fastButton.setSelected(true);
            else
            	slowButton.setSelected(true);

            //*** Import Options ***//
            add(new JLabel("<html><b>Image Import"), "1,12,8,12");
            
            // Stores the EXIF rotation flag on every click; the initial state is set after the
            // listener and does not fire it.
            JCheckBox exifBox = new JCheckBox("<html>Rotate images based on Exif-Data rotation." +
            		"<p><b>Note:</b> This will <i>not</i> rotate your original High-Res Image");
            exifBox.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent evt) {
            		JCheckBox source = (JCheckBox)evt.getSource();
            		AppSettings.setRotateByExif(source.isSelected());
            	}
            });
            
            add(exifBox, "1,14,8,14");
            
            exifBox.setSelected(AppSettings.isRotateByExif());
                
            //*********************************************************************
            //*** Resolution warning ***//
            add(new JLabel("<html><b>Resolution Warnings"), "1,16,8,16");

            // Stores whether resolution warnings are shown on every click.
            JCheckBox showResWarnings = new JCheckBox("<html>Show resolution warnings");
            showResWarnings.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent e) {
            		JCheckBox source = (JCheckBox)e.getSource();
            		AppSettings.setResolutionCheckSupported(source.isSelected());
            	}
            });
            add(showResWarnings, "1,18,8,18");
            showResWarnings.setSelected(AppSettings.isResolutionCheckSupported());

            // A scroll-pane wrapper labelled "Images" like the page itself; the tree is given the
            // page, not this wrapper.
            scrollPane = new JScrollPane(this){
                public String toString(){
                    return "Images";
                }
            };

            this.validate();
        }

        public String toString(){
            return "Images";
        }
    }

    /**
     * One quality choice: the fraction and its label, the fraction times 100 truncated to an int
     * with "%" appended, e.g. 0.85 shows "85%".
     */
    private class QualityPercentage{
        double percent = -1;
        String label = null;

        QualityPercentage(double percent){
            this.percent = percent;
            this.label = String.valueOf((int)(percent*100)) + "%";
        }

        public String toString(){
            return label;
        }
    }

    // Panel that appears when user wants to edit Order and Album settings    (col)
    private class ImageEditorPrefs extends JPanel{
        public JScrollPane scrollPane = null;

       public ImageEditorPrefs(){
            buildPanel();
       }

       private void buildPanel(){
            // Layout - Preferences   (col)
           double xWidth = 65;
           double xWidth2 = 55;
           if(AppSettings.isMac || AppSettings.usesWideLayout){
           		xWidth = 80;
           		xWidth2 = 65;
           }

           JPanel orderPanel = new JPanel();
           double space = 5;
           // The Mac layout differs in two rows: 34 instead of 24 px for the crop mask heading row
           // and 50 instead of 35 px for the album priority row.
           if (AppSettings.isMac) {
               double [][] mainSize = {{5, xWidth, xWidth2, 20, 5, 85, 45, 10, 35, 5},
                       				   {5, 0, 0, 0, 15, 23, 15, 0, space, 0, 
                       						0, 0, 15, space, 24, 35, 15, 34, 24, 24, 24, 15, 24, 24, 50, 15, 24, 24, 
                       						space, 24, space}};
            	orderPanel.setLayout(new TableLayout(mainSize));
           } else {
	           double [][] mainSize = {{5, xWidth, xWidth2, 20, 5, 85, 45, 10, 35, 5},
					                   {5, 0, 0, 0, 15, 23, 15, 0, space, 0, 
					                   		0, 0, 15, space, 24, 35, 15, 24, 24, 24, 24, 15, 24, 24, 35, 15, 24, 24, 
					                   		space, 24, space}};
	           
	           
	           orderPanel.setLayout(new TableLayout(mainSize));
           }
           
           this.setBorder(new TitledBorder(new EtchedBorder(), "Edit / Order Preferences"));

           orderPanel.add(new JLabel("<html><b>Default Aspect Ratio for Crop Masks"), "1,4,8,4");

           orderPanel.add(new JLabel("Aspect Ratio of a: "), "1,5,2,5");
           String [] comboChoices = {"4x6", "5x7", "8x10", "Square", "Full Frame"};
           final JComboBox ratioBox = new JComboBox(comboChoices);
           // Maps the stored ratio to a combo index with exact comparisons; 1.5 or any unmatched
           // value leaves index 0, "4x6", selected because the first item is selected by default.
           double ratio = AppSettings.getDefaultAspectRatio();
           if (ratio == 1.40)
               ratioBox.setSelectedIndex(1);
           else if (ratio == 1.25)
               ratioBox.setSelectedIndex(2);
           else if (ratio == 1.0)
               ratioBox.setSelectedIndex(3);
           else if (ratio == -1.0)
               ratioBox.setSelectedIndex(4);
           // Each index stores its ratio: 4x6 1.5, 5x7 1.4, 8x10 1.25, Square 1.0, Full Frame
           // -1.0. These listeners run only on later changes, since the initial index is set
           // before they are added.
           ratioBox.addActionListener(new ActionListener() {
        	   public void actionPerformed(ActionEvent e) {
                   switch (ratioBox.getSelectedIndex()) {
	               	case 0:
	               		AppSettings.setDefaultAspectRatio(1.5);
	               		break;
	               	case 1:
	               		AppSettings.setDefaultAspectRatio(1.4);
	               		break;
	                case 2:
	                	AppSettings.setDefaultAspectRatio(1.25);
	                	break;
	                case 3:
	                	AppSettings.setDefaultAspectRatio(1.0);
	                	break;
	                case 4:
	                	AppSettings.setDefaultAspectRatio(-1.0);
	                	break;
                	}
           	   }
           });             
           
           orderPanel.add(ratioBox, "3,5,5,5");

           //*******************************************************************************
           //*****Image order preferences
           //*******************************************************************************
           orderPanel.add(new JLabel("<html><b>Image list to step through in Edit/Order"), "1,12,8,12");
           
           // Choosing Show All stores show-all true; the grouped option below stores the opposite.
           final JRadioButton showAllCheck = new JRadioButton("Show All images all of the time");
           showAllCheck.addActionListener(new ActionListener() {
               final JRadioButton radio = showAllCheck;

               public void actionPerformed(ActionEvent e) {
            	   AppSettings.setShowAllImages(radio.isSelected());
               }
           });
           
           orderPanel.add(showAllCheck, "1,14,8,14");
           
           final JRadioButton showGroupedImages = new JRadioButton("<html>Show images from the group currently selected on the Light Table");
           showGroupedImages.addActionListener(new ActionListener() {
               final JRadioButton radio = showGroupedImages;

               public void actionPerformed(ActionEvent e) {
            	   // The explanation appears only the first time per panel, then the setting is
            	   // stored either way.
            	   if (!groupWarningShown) {
	            	   DialogUtils.showMessageDialog(dialog, "<html><b>Please Note:</b> Selecting this option will only show the images in " +
	            				 	 "<p>the Edit / Order screen from the group you have selected from the" +
	            				 	 "<p>\"View Group\" drop down on the Light Table. " +
	            				 	 "<p><p>If you do select this option you can expect images to be " +
	            				 	 "<p>immediately reclassified if you use the grouping check boxes " +
	            				 	 "<p>on the Edit / Order screen (the images will disappear from the " +
	            				 	 "<p>Edit / Order screen if they are no longer in the group you are viewing).", 
	            				 	 "What will happen", JOptionPane.PLAIN_MESSAGE);
	            	   groupWarningShown = true;
            	   }
            	   AppSettings.setShowAllImages(!radio.isSelected());
               }
           });
           
           orderPanel.add(showGroupedImages, "1,15,8,15");
           
           // The group keeps the two stepping choices exclusive; the initial choice below fires no
           // listener.
           ButtonGroup radGroup = new ButtonGroup();
           radGroup.add(showAllCheck);
           radGroup.add(showGroupedImages);

           if(AppSettings.isShowAllImages())
           	showAllCheck.setSelected(true);
           else
           	showGroupedImages.setSelected(true);

           orderPanel.add(new JLabel("<html><b>Adding new crop masks when the aspect ratio changes"), "1,17,8,17");
           
           // The three policies are stored as -1 (ask), 0 (create automatically) and 1 (never).
           final JRadioButton askRatio = new JRadioButton("Ask before creating new crop masks");
           askRatio.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                   AppSettings.setAddMaskPreference(-1);
               }
           });
           
           orderPanel.add(askRatio, "1,18,8,18");
           
           final JRadioButton autoAddRatio = new JRadioButton("Create new crop mask automatically");
           autoAddRatio.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                   AppSettings.setAddMaskPreference(0);
               }
           });
           
           orderPanel.add(autoAddRatio, "1,19,8,19");
           
           final JRadioButton noAddRatio = new JRadioButton("Never add new crop masks");
           noAddRatio.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                   AppSettings.setAddMaskPreference(1);
               }
           });
           
           orderPanel.add(noAddRatio, "1,20,8,20");
           
           ButtonGroup radGroup2 = new ButtonGroup();
           radGroup2.add(askRatio);
           radGroup2.add(autoAddRatio);
           radGroup2.add(noAddRatio);

           // Any stored value other than -1 or 0 selects Never.
           if (AppSettings.getAddMaskPreference() == -1)
               askRatio.setSelected(true);
           else if (AppSettings.getAddMaskPreference() == 0)
               autoAddRatio.setSelected(true);
           else
               noAddRatio.setSelected(true);

           orderPanel.add(new JLabel("<html><b>Initially selected crop mask"), "1,22,8,22");
           
           final JCheckBox firstCropMaskWithOrders = new JCheckBox("Select the first crop mask with orders");
           firstCropMaskWithOrders.addActionListener(new ActionListener() {
        	   public void actionPerformed(ActionEvent evt) {
                   AppSettings.setSelectFirstCropMaskWithOrders(firstCropMaskWithOrders.isSelected());
               }
           });
           
           orderPanel.add(firstCropMaskWithOrders, "1,23,8,23");
           
           // When both boxes are checked the album's crop mask takes priority, as the label says;
           // each box stores its own flag.
           final JCheckBox massProcessingAlbumPriority = new JCheckBox("<html>Select the first crop mask associated with the " +
           		"open album (has priority over the previous preference)");
           massProcessingAlbumPriority.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent evt) {
                   AppSettings.setSelectAlbumCropMask(massProcessingAlbumPriority.isSelected());
               }
           });
           
           orderPanel.add(massProcessingAlbumPriority, "1,24,8,24");

           firstCropMaskWithOrders.setSelected(AppSettings.isSelectFirstCropMaskWithOrders());
           massProcessingAlbumPriority.setSelected(AppSettings.isSelectAlbumCropMask());
           
           // Display Options
           orderPanel.add(new JLabel("<html><b>Options/Screen layout"), "1,26,8,26");
           
           // Also flags the edit panel for rebuilding when the dialog is saved.
           final JCheckBox showThreeEnabled = new JCheckBox("<html>Show crop-list and crop options as per v3.0");
           showThreeEnabled.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent evt) {
                   AppSettings.setClassicCropList(showThreeEnabled.isSelected());
                   needsLightRefresh = true;
               }
           });
           
           orderPanel.add(showThreeEnabled, "1,27,8,27");
           
           showThreeEnabled.setSelected(AppSettings.isClassicCropList());

           // Like the crop-list option, this flags an edit panel rebuild on save.
           final JCheckBox showPriceList = new JCheckBox("Show Price List in \"Edit/Order\" Screen");
           showPriceList.addActionListener(new ActionListener() {
           		public void actionPerformed(ActionEvent evt) {
					AppSettings.setShowPriceList(showPriceList.isSelected());
					needsLightRefresh = true;
				}
           });
           showPriceList.setSelected(AppSettings.isShowPriceList());
           orderPanel.add(showPriceList, "1,29,8,29");
           
           // The content panel sits inside a scroll pane that fills this page; unit increment 3 px
           // gives fine scrolling.
           double [][] s = {{TableLayout.FILL}, {TableLayout.FILL}};
           this.setLayout(new TableLayout(s));
           scrollPane = new JScrollPane(orderPanel);
           scrollPane.getVerticalScrollBar().setUnitIncrement(3);
           this.add(scrollPane, "0,0");
           this.validate();
       }

       public String toString(){
            return "Edit / Order";
        }
    }

    //*** Light Table Interface prefs ***//
    private class LightTablePrefs extends JPanel implements ActionListener{
        public LightTablePrefs(){
            buildPanel();
        }

        private void buildPanel() {
            // Layout - Preferences   (col)
            double btnHeight = -2;
            double [][] mainSize = {{5, btnHeight, btnHeight,     TableLayout.FILL, 5},
                                    {5, btnHeight, btnHeight, 5, btnHeight, 10, btnHeight, btnHeight, 5, btnHeight, 5, btnHeight, 10,
                                    		btnHeight, btnHeight, 5, btnHeight, btnHeight, TableLayout.FILL, 5}};
            this.setLayout(new TableLayout(mainSize));
            this.setBorder(new TitledBorder(new EtchedBorder(), "Light Table Preferences"));

            add(new JLabel("<html><b>Image Name"), "1,1");

            // Name options flag the light table for redrawing on save as well as storing the
            // setting.
            final JCheckBox printName = new JCheckBox("Print image name on Light Table");
            printName.setSelected(AppSettings.isShowCaptions());
            printName.addActionListener(new ActionListener() {
                final JCheckBox checkBox = printName;

                public void actionPerformed(ActionEvent e) {
                	AppSettings.setShowCaptions(checkBox.isSelected());
                	needsMainRefresh = true;
                }
            });
            add(printName, "1,2");


            final JCheckBox tooltipName = new JCheckBox("Show image name on tool tip (hover over)");
            tooltipName.setSelected(AppSettings.isImageNameTooltip());
            tooltipName.addActionListener(new ActionListener() {
                final JCheckBox checkBox = tooltipName;
                public void actionPerformed(ActionEvent e) {
                	AppSettings.setImageNameTooltip(checkBox.isSelected());
                	needsMainRefresh = true;
                }
            });
            add(tooltipName, "1,4");

            //*** If the user wants to enable sorting they should be able to define their search criteria
            add(new JLabel("<html><b>Sort Options</b><p>The options set here will determine in what " +
                    "order images are imported into your projects."), "1,6");

            // We will add the 'image name' option to the dropdown feature as well
			ArrayList searchCriteria = new ArrayList();
			searchCriteria.add("Image Name");

            // Add any other search criteria
        	for (int i=0 ; i < ImageItem.SORT_PROPERTY_KEYS.length ; i++) {
        		searchCriteria.add(ImageItem.SORT_PROPERTY_NAMES[i]);
        	}

            double [][] comboSizes = {{btnHeight, btnHeight, TableLayout.FILL},
                                      {btnHeight}};

            JPanel comboPanel = new JPanel();
            comboPanel.setLayout(new TableLayout(comboSizes));
            comboPanel.add(new JLabel(" Sort By:"), "0,0");
            final JComboBox choices = new JComboBox(searchCriteria.toArray());
            choices.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent evt) {
            		JComboBox source = (JComboBox)evt.getSource();
            		AppSettings.setSortField(source.getSelectedIndex());
            	}
            });
            // JComboBox fires an ActionEvent for a programmatic selection, so this writes the
            // stored index back once.
            choices.setSelectedIndex(AppSettings.getSortField());
            comboPanel.add(choices, "1,0");
            add(comboPanel, "1,7");

            // Ascending stores 0 and descending stores 1; any stored value other than 0 shows
            // descending.
            final JRadioButton ascending = new JRadioButton("Ascending order");
            ascending.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent evt) {
            		AppSettings.setSortOrder(0);
            	}
            });
            add(ascending, "1,9");

            final JRadioButton descending = new JRadioButton("Descending order");
            descending.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent evt) {
            		AppSettings.setSortOrder(1);
            	}
            });
            add(descending, "1,11");

            // Set the sorting to the correct option
            if (AppSettings.getSortOrder() == 0) {
            	ascending.setSelected(true);
            } else {
            	descending.setSelected(true);
            }

            ButtonGroup group = new ButtonGroup();
            group.add(ascending);
            group.add(descending);


            //Select Color for Backgroud and Text
            add(new JLabel("<html><b>Colors and Shadows</b><p>"), "1,13");
            double [][] size = {{50, btnHeight, TableLayout.FILL},
                                {btnHeight, 5, btnHeight}};
            JPanel colorPanel = new JPanel(new TableLayout(size));

            // Each colour button shows the current colour as its background, which also seeds the
            // chooser.
            JButton btn = new ColorButton("Click");
            btn.setBackground(new Color(AppSettings.getLightTableBackground()));
            btn.addActionListener(this);
            btn.setActionCommand("choosebackgroundcolor");
            colorPanel.add(btn, "0,0");
            colorPanel.add(new JLabel("Light Table background color"), "1,0");


            btn = new ColorButton("Click");
            btn.setBackground(new Color(AppSettings.getLightTableTextColor()));
            btn.addActionListener(this);
            btn.setActionCommand("choosetextcolor");
            colorPanel.add(btn, "0,2");
            colorPanel.add(new JLabel("Light Table text color"), "1,2");
            add(colorPanel, "1,14");

            // Shares actionPerformed through its command "showthumbborder".
            JCheckBox borderThumb = new JCheckBox("Show thumbnail border and shadow", AppSettings.isShowThumbBorder());
            borderThumb.setActionCommand("showthumbborder");
            borderThumb.addActionListener(this);
            add(borderThumb, "1,16");

            // Rename original images automatically option
            JCheckBox renameOriginalImages = new JCheckBox("Rename original images when renaming low-res images", AppSettings.isRenameOriginals());
            renameOriginalImages.setActionCommand("renameoriginalimages");
            renameOriginalImages.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					JCheckBox source = (JCheckBox)evt.getSource();
					AppSettings.setRenameOriginals(source.isSelected());
				}
			});
            add(renameOriginalImages, "1,17");

            this.validate();
        }

        /**
         * Dispatches on the action command; the colour chooser returns null on cancel, and then
         * neither the button nor the setting changes.
         */
        public void actionPerformed(ActionEvent e){
            String c = e.getActionCommand();

            if("showthumbborder".equals(c)){
            	AppSettings.setShowThumbBorder(((JCheckBox)e.getSource()).isSelected());
            }else if("choosebackgroundcolor".equals(c)){
                Color newColor =  JColorChooser.showDialog(dialog, "Choose a background color", ((JButton)e.getSource()).getBackground());

                if(newColor != null){
                    ((JButton)e.getSource()).setBackground(newColor);
                    AppSettings.setLightTableBackground(newColor.getRGB());
                }
            }else if("choosetextcolor".equals(c)){
                Color newColor =  JColorChooser.showDialog(dialog, "Choose a text color", ((JButton)e.getSource()).getBackground());

                if(newColor != null){
                    ((JButton)e.getSource()).setBackground(newColor);
                    AppSettings.setLightTableTextColor(newColor.getRGB());
                }
            }
        }

        public String toString(){
            return "Light Table";
        }
    }

    ////////////////////////////////////////////
    // Compare Images panel
    ////////////////////////////////////////////
    private class CompareImagesPrefs extends JPanel implements ActionListener{
        private JCheckBox optionBox = null;
        private JButton colorButton = null;

        public CompareImagesPrefs(){
            buildPanel();
        }

        private void buildPanel(){
            // Layout - Preferences   (col)
            double btnSize = -2;
            double [][] mainSize = {{5, btnSize, btnSize, TableLayout.FILL, 5},
                                    {5, 15, btnSize, 5, btnSize, 10, btnSize, btnSize, 5, btnSize, 5, btnSize, 10,
                                    		btnSize, btnSize, btnSize, TableLayout.FILL, 5}};
            this.setLayout(new TableLayout(mainSize));
            this.setBorder(new TitledBorder(new EtchedBorder(), "Compare Images Preferences"));

            colorButton = new ColorButton("Click");
            colorButton.setBackground(new Color(AppSettings.getCompareBackgroundColor()));
            // The chooser is seeded from the button's own background, which is also updated with
            // the new colour.
            colorButton.addActionListener(new ActionListener() {
                final CompareImagesPrefs panel = CompareImagesPrefs.this;
                public void actionPerformed(ActionEvent evt) {
                    Color newColor =  JColorChooser.showDialog(dialog,
                                                                "Choose a background color",
                                                                panel.colorButton.getBackground());
                    if(newColor != null){
                        panel.colorButton.setBackground(newColor);
                        AppSettings.setCompareBackgroundColor(newColor.getRGB());
                    }
                }
            });
            add(colorButton, "1,2");
            add(new JLabel("Compare Images background color"), "2,2");

            // Built and listened in every mode, but added to the page only outside the designer.
            optionBox = new JCheckBox("Crop images using the first Crop Mask");
            optionBox.setActionCommand("FirstCropMask");
            optionBox.addActionListener(this);
            optionBox.setSelected(AppSettings.isCompareFirstCropMask());
            if (!ImageMain.isTemplateDesigner)
            	add(optionBox, "1,4,3,4"); // Disable this for Template Designer

            //** Option to allow user to opt-out of showing tools when comparing images
            optionBox = new JCheckBox("<html>Show tools when first viewing Compare Images " +
            		"(TAB toggle the tools on and off)");
            optionBox.setActionCommand("showtools");
            optionBox.addActionListener(this);
            optionBox.setSelected(AppSettings.isShowCompareTools());
            add(optionBox, "1,6,3,6"); 

            this.validate();
        }

        /**
         * "FirstCropMask" and "showtools" each store their box's state; other commands do nothing.
         */
        public void actionPerformed(ActionEvent evt){
            String com = evt.getActionCommand();

            if("FirstCropMask".equals(com))
            	AppSettings.setCompareFirstCropMask(((JCheckBox)evt.getSource()).isSelected());
            else if ("showtools".equals(com))
            	AppSettings.setShowCompareTools(((JCheckBox)evt.getSource()).isSelected());
        }

        public String toString(){
            return "Compare Images";
        }
    }

    /**
     * Default groups page: a list mirroring AppSettings' default groups, with Add and Remove
     * buttons that change both the list and the settings at once.
     */
    private class GroupPrefs extends JPanel{
        public GroupPrefs(){
            buildPanel();
        }

        private void buildPanel() {
            // Layout - Preferences   (col)
            double firstColumn = 10;
            double secondColumn = 65;
            double thirdColumn = 40;
            double fourthColumn = 20;
            double sixthColumn = 85;
            double seventhColumn = 45;
            double eightColumn = 10;

            double [][] pageSize = {{5, firstColumn, secondColumn, thirdColumn, fourthColumn, 5, sixthColumn, seventhColumn, eightColumn, TableLayout.FILL, 5},
                                    {5, TableLayout.PREFERRED, 5, 25, 5, 25, 25, 5, 24, 5}};
            this.setLayout(new TableLayout(pageSize));
            this.setBorder(new TitledBorder(new EtchedBorder(), "Filing / Grouping Preferences"));


            add(new JLabel("<html><b>Default Groups</b><p>Default groups will automatically " +
                           "be created and inserted into new projects."), "1,1,9,1");

            // Add the default group names
            final DefaultListModel listModel = new DefaultListModel();
            String [] groups = AppSettings.getDefaultGroups();
            for (int i=0 ; i < groups.length ; i++) {
            	listModel.addElement(groups[i]);
            }


            final JList groupList = new JList(listModel);
            groupList.setBorder(new EtchedBorder());
            add(new JScrollPane(groupList), "2,3,7,6");

            final GroupPrefs prefs = this;
            JButton addGroup = new JButton("Add Group");
            addGroup.addActionListener(new ActionListener() {
                final JPanel parent = prefs;
                final DefaultListModel listModel1 = listModel;

                // Prompts repeatedly until the name passes isValidGroupName or the user cancels (a
                // null result returns without adding).
                public void actionPerformed(ActionEvent evt) {
                    String groupName = "";

                    do {
                        groupName = JOptionPane.showInputDialog(parent, "Enter a name for the new group", "Add Group", JOptionPane.PLAIN_MESSAGE);

                        // If the value is null then the user has hit cancel, return
                        if (groupName == null)
                        	return;
                    } while (groupName == "" || !isValidGroupName(groupName));

                    listModel1.addElement(groupName);
                    AppSettings.addDefaultGroup(groupName);
                }
            });

            add(addGroup, "9,3");

            JButton remGroup = new JButton("Remove Group");
            remGroup.addActionListener(new ActionListener() {
                final JList groupList1 = groupList;
                final DefaultListModel listModel2 = listModel;

                public void actionPerformed(ActionEvent e) {
                   // Each selected name is removed from both the list and the stored defaults.
                   Object [] removeValues = groupList1.getSelectedValues();

                   for (int i=0 ; i < removeValues.length ; i++) {
                       listModel2.removeElement(removeValues[i]);
                       AppSettings.removeDefaultGroup((String)removeValues[i]);
                   }
                }
            });
            add(remGroup, "9,5");

            this.validate();
        }

        /**
         * Accepts names of 1 to 99 characters with none of \ / : * ? " < > | ~ and not equal to a
         * reserved group name; "Weddings 2" passes, "a/b" and a 100-character name fail.
         */
        private boolean isValidGroupName(String name) {
            boolean result = true;

            int nsize = name.length();
            if (nsize >=100 || nsize <= 0)
                result = false;
            else{

                // Reject characters that are not allowed in file names
                for (int i=0 ; i < nsize && result==true; i++) {
                    char c = name.charAt(i);

                    if (c == '\\' || c == '/' || c == ':' || c == '*' || c == '?' || c == '\"' || c == '<'
                            || c == '>' || c == '|' || c == '~') {
                        result = false;
                    }
                }

                // Reserved names are compared ignoring case, so "trash" is rejected as well as
                // "Trash".
                if (result == true && (name.equalsIgnoreCase("All Images") || name.equalsIgnoreCase("Ungrouped") || name.equalsIgnoreCase("Composite Images") || name.equalsIgnoreCase("Ordered Images") || name.equalsIgnoreCase("Trash"))) {
                    result = false;
                }
            }

            return result;
        }

        public String toString(){
            return "Filing / Grouping";
        }
    }

    // Preferences shown only for one lab
    private class OtherPrefs extends JPanel{
        public OtherPrefs(){
            buildPanel();
        }

        private void buildPanel() {
            // Layout - Preferences   (col)
            double firstColumn = 65;
            double secondColumn = 40;
            double thirdColumn = 20;
            double fourthColumn = 5;
            double fifthColumn = 85;
            double seventhColumn = 45;
            double eightColumn = 10;

            // The first five rows after the margin have zero height, so content starts at row 5.
            double [][] pageSize = {{5, firstColumn, secondColumn, thirdColumn, fourthColumn, fifthColumn, seventhColumn, eightColumn, TableLayout.FILL, 5},
                                      {5, 0, 0, 0, 0, 0, 24, 5, 24, 5}};

            this.setLayout(new TableLayout(pageSize));
            this.setBorder(new TitledBorder(new EtchedBorder(), "Other Preferences"));

            // Workflow area
            add(new JLabel("<html><b>Image Workflow"), "1,5,8,5");
            final JCheckBox hhLabKeeping = new JCheckBox("<html>Northgate Lab is keeping my high-resolution files at the lab.");
            hhLabKeeping.setSelected(AppSettings.isHighResAtLab());
            hhLabKeeping.addActionListener(new ActionListener() {
                final JCheckBox checkBox = hhLabKeeping;
                public void actionPerformed(ActionEvent e) {
                    boolean isSelected = checkBox.isSelected();
                    AppSettings.setHighResAtLab(isSelected);
                }
            });

            add(hhLabKeeping, "1,6,8,6");

            this.validate();
        }


        public String toString(){
            return "Other Preferences";
        }
    }

    //////////////////////////////
    // 2) Set Up TLRuler Panel
    //////////////////////////////
    private class TDRulerPrefs extends JPanel implements ActionListener{
       public static final String RULER_KEY = "Ruler";
       public static final String LAYER_GUIDES_KEY = "LayerGuides";
       public static final String CUSTOM_GUIDES_KEY = "CustomGuides";
       public static final String SNAP_TO_GRID_KEY = "SnapToGrid";
       public static final String DEFAULT_GUIDES_KEY = "DefaultGuides";
       public static final String INCHES_SELECTED_KEY = "InchesSelected";
       public static final String VALUE_KEY = "Value";
       public static final String SNAP_TO_GRID_DEFAULT_VALUE_KEY = "SnapToGridDefaultValue";

    	/**
    	 * Mode numbers passed to enableFieldsFor.
    	 */
    	private static final int INCHES_MODE = 0;
    	private static final int PERCENT_MODE = 1;
        
        /**
         * The controls are created once with the object, so buildPanel and loadFromSettings always
         * work on the same instances.
         */
        private JCheckBox displayRulerBox = new JCheckBox("Display Ruler"),
                layerGuideBox = new JCheckBox("Display Layer Guide Lines"),
                customGuideBox = new JCheckBox("Display Custom Guide Lines"),
                snapToGridBox = new JCheckBox("Enable Snap-To-Grid"),
                defaultGuideBox = new JCheckBox("Enable Default Guide Lines");
        private JRadioButton inchesButton = new JRadioButton(),
                percentButton = new JRadioButton();
        private JTextField inchesField = new JTextField("0.0"),
                percentField = new JTextField("0.0"),
                toleranceField = new JTextField(10);

        public TDRulerPrefs(){
            buildPanel();
        }

        private void buildPanel(){
            // Clears and relays out the panel before adding the controls.
            this.removeAll();
            this.invalidate();
            this.validate();
            // Layout - Preferences   (col)
            double col1 = 10;
            double col2 = TableLayout.FILL;
            double col3 = 10;

            double singleBtnHeight = 20;
            // Fractions between 0 and 1 give a row that share of the available height in
            // TableLayout.
            double btnHeight = .4;
            double [][] pageSize = {{col1, col2, col3},
                    {col1,
                    btnHeight, singleBtnHeight,
                    .3, col2, col1}};
            this.setLayout(new TableLayout(pageSize));
            this.setBorder(new TitledBorder(new EtchedBorder(), "Ruler & Guide Line Preferences"));

            // First Panel should hold the checkboxes
            double checkWidth = TableLayout.FILL,
                   checkSpace = 5;
            double [][] panel1Size = {{col2},
                    { .15, 15,
                    checkWidth, checkSpace,
                    checkWidth, checkSpace,
                    checkWidth, checkSpace,
                    checkWidth, checkSpace,
                    checkWidth}};

            JPanel topPanel = new JPanel(new TableLayout(panel1Size));
            topPanel.add(new JLabel("<html><b>When the grid option is selected:"), "0,0");

            // Add the action listeners
            displayRulerBox.addActionListener(this);
            layerGuideBox.addActionListener(this);
            customGuideBox.addActionListener(this);
            snapToGridBox.addActionListener(this);

            // Add the required elements to the panel
            topPanel.add(displayRulerBox, "0,2"); // Ruler
            topPanel.add(layerGuideBox, "0,4"); // Layer Guides
            topPanel.add(customGuideBox, "0,6"); // Custom Guides
            topPanel.add(snapToGridBox, "0,8"); // Snap To Grid

            // Finally - Add the snap to grid tolerance AND panel
            double fixedWidth = -2;
            double [][] tSize = {{20, fixedWidth, fixedWidth, col2},
                    {fixedWidth}};
            JPanel tolerancePanel = new JPanel(new TableLayout(tSize));
            tolerancePanel.add(new JLabel("Snap Tolerance: "), "1,0");
            tolerancePanel.add(toleranceField, "2,0");
            topPanel.add(tolerancePanel, "0,10");

            // Finally add the panel to the window
            this.add(topPanel, "1,1");

            // Prepare the next panel (for default guide lines)
            double [][] panel2Size = {{25, 25, .1, 5, TableLayout.FILL},
                    {.15, 15,
                     .25, 5,
                     TableLayout.FILL, 5,
                     TableLayout.FILL}};
            JPanel rulerPanel = new JPanel(new TableLayout(panel2Size));
            rulerPanel.add(new JLabel("<html><b>Default Guide Lines"), "0,0,4,0");

            defaultGuideBox.addActionListener(this);
            inchesButton.addActionListener(this);
            percentButton.addActionListener(this);
            // The group keeps inches and percent exclusive; each click enables only the matching
            // field.
            ButtonGroup btnGroup = new ButtonGroup();
            btnGroup.add(inchesButton);
            btnGroup.add(percentButton);

            rulerPanel.add(defaultGuideBox, "0,2,4,2");
            rulerPanel.add(inchesButton, "1,4");
            rulerPanel.add(percentButton, "1,6");
            rulerPanel.add(inchesField, "2,4");
            rulerPanel.add(percentField, "2,6");
            rulerPanel.add(new JLabel("inches from the edge of the canvas"), "4,4");
            rulerPanel.add(new JLabel("percent from the edge of the canvas"), "4,6");

            this.add(rulerPanel, "1,3");

            // Load the preference settings for the user
            loadFromSettings();
        }

        /**
         * Enables the field for the chosen mode and disables the other; an unknown mode returns
         * false and leaves both fields as they were.
         */
        private boolean enableFieldsFor(int radioButton){
            boolean success = true;

            switch(radioButton){
	            case INCHES_MODE: inchesField.setEnabled(true);
	                percentField.setEnabled(false);
	                break;
	            case PERCENT_MODE: percentField.setEnabled(true);
	                inchesField.setEnabled(false);
	                break;
	            default: success = false;
                }

            return success;
        }
        
        // Enables or disables the controls governed by the default guide lines check box
        private void setControlsEnabled(boolean enabled){
            inchesButton.setEnabled(enabled);
            percentButton.setEnabled(enabled);
            inchesField.setEnabled(enabled && inchesButton.isSelected());
            percentField.setEnabled(enabled && percentButton.isSelected());
        }

        // Sets the field of the selected radio button to the value of size
        private void setGuideValue(double size){
            if(inchesButton.isSelected())
                inchesField.setText(String.valueOf(size));
            else
                percentField.setText(String.valueOf(size));
        }

        // This method gets the required guide line value and returns a string parseable to a double.
        private String getGuideValue(boolean getFirstField){
            double defaultVal = 0;
            double val;

            try{
                if(getFirstField){
                    val = Double.parseDouble(inchesField.getText());
                }else{
                    val = Double.parseDouble(percentField.getText());
                }
            }catch(NumberFormatException e){
                val = defaultVal; // Set to default
            }

            if(val < 0)
                val = defaultVal;

            return String.valueOf(val);
        }

        private void setSnapTolerance(int tolerance){
            toleranceField.setText(String.valueOf(tolerance));
        }

        /**
         * Unparseable or negative text gives the default "10"; "0" is kept.
         */
        private String getSnapTolerance(){
            int defaultVal = 10;
            int val;

            try{
                val = Integer.parseInt(toleranceField.getText());
            }catch(NumberFormatException e){
                val = defaultVal; // SET TO DEFAULT
            }

            if(val < 0)
                val = defaultVal;

            return String.valueOf(val);
        }

        /**
         * The default guide box enables or disables the guide controls; the radio buttons switch
         * which field is editable.
         */
        public void actionPerformed(ActionEvent evt){
            Object src = evt.getSource();

            if (src == defaultGuideBox) {
                boolean enabled = defaultGuideBox.isSelected();
                setControlsEnabled(enabled);
            } else if (src == inchesButton) {
                enableFieldsFor(INCHES_MODE);
            } else if (src == percentButton) {        
                enableFieldsFor(PERCENT_MODE);
            } 
        }

        /**
         * Reloads the fields from the saved settings.
         */
        public void reload(){
            loadFromSettings();
        }

        /**
         * Loads the changes from the settings file. And fills in the data fields of the panel with the
         * respective values.
         */
        public void loadFromSettings() {
            boolean rulerOn = AppSettings.isShowRuler();
            boolean lGuideOn = AppSettings.isShowLayerGuides();
            boolean cGuideOn = AppSettings.isShowCustomGuides();
            boolean snap = AppSettings.isSnapToGrid();
            int snapDst = AppSettings.getSnapTolerance();

            boolean defaultGuideOn = AppSettings.isDefaultGuides();
            boolean inches = AppSettings.isGuideInches();
            double guideVal = AppSettings.getGuideValue();

            // Must set the text of the snapToValueField
            enableFieldsFor(((inches)?INCHES_MODE:PERCENT_MODE));
            inchesButton.setSelected(inches);
            percentButton.setSelected(!inches);

            displayRulerBox.setSelected(rulerOn);
            layerGuideBox.setSelected(lGuideOn);
            customGuideBox.setSelected(cGuideOn);
            snapToGridBox.setSelected(snap);
            setSnapTolerance(snapDst);

            defaultGuideBox.setSelected(defaultGuideOn);
            setGuideValue(guideVal);

            setControlsEnabled(defaultGuideOn);
        }

        /**
         * Stores the field values in the settings.
         */
        public void saveToSettings() {
            AppSettings.setShowRuler(displayRulerBox.isSelected());
            AppSettings.setShowLayerGuides(layerGuideBox.isSelected());
            AppSettings.setShowCustomGuides(customGuideBox.isSelected());
            AppSettings.setSnapToGrid(snapToGridBox.isSelected());
            AppSettings.setSnapTolerance(Integer.parseInt(getSnapTolerance()));

            AppSettings.setDefaultGuides(defaultGuideBox.isSelected());
            AppSettings.setGuideInches(inchesButton.isSelected());
            // The value is read from the inches field when inches is selected, otherwise from the
            // percent field.
            AppSettings.setGuideValue(Double.parseDouble(getGuideValue(inchesButton.isSelected())));
        }

        public String toString(){
            return "Designer Ruler Options";
        }
    }

    //////////////////////////////
	// 3) Set Up Photoshop perferences panel
    //////////////////////////////
	private class TDPhotoshopPrefs extends JPanel implements ActionListener {
		public static final String DEFAULT_DPI_KEY = "DefaultDPI";
		
		/**
		 * 250 is only the field's initial text; loadFromSettings replaces it with the stored DPI.
		 */
		private int dpi = 250;
		private JTextField dpiField = new JTextField(String.valueOf(dpi));
		private boolean changed = false;
		
		public TDPhotoshopPrefs() {
			buildPanel();
		}
		
		private void buildPanel(){
			this.removeAll();
			this.invalidate();
			this.validate();
			//Layout - Preferences (col)
			double col1 = 10;
			double col2 = TableLayout.FILL;
			double col3 = 10;
	
			double singleBtnHeight = 20;
			double btnHeight = .4;
			double [][] pageSize = {{col1, col2, col3},
									{col1,
									btnHeight,
									singleBtnHeight,
									.3,
									col2,
									col1}};
			this.setLayout(new TableLayout(pageSize));
			this.setBorder(new TitledBorder(new EtchedBorder(), "Photoshop Preferences"));
			
			// First Panel should hold the DPI field
			double expColPanelCol1 = 100;
			double expColPanelCol2 = 10;
			double expColPanelCol3 = 100;
			double [][] expPanelSize = {{expColPanelCol1, expColPanelCol2, expColPanelCol3, col2},
					{.15,
					15,
					TableLayout.PREFERRED, 5, TableLayout.FILL, 
					5, TableLayout.FILL, 5, TableLayout.FILL,
					5, TableLayout.FILL}};
	
			JPanel txtPanel = new JPanel(new TableLayout(expPanelSize));
			txtPanel.add(new JLabel("<html><b>When exporting Photoshop files, use the following DPI:"), "0,0,3,0");
			
			txtPanel.add(new JLabel("Export DPI: "), "0,2");
			txtPanel.add(dpiField, "2,2");
			
			// Finally add the panel to the window
			this.add(txtPanel, "1,1");
			
			// Load current settings
			loadFromSettings();
		}
	
		public void reload() {
			loadFromSettings();
		}
	
	 	public void loadFromSettings() {
	 		dpiField.setText(String.valueOf(AppSettings.getExportDpi()));
	 		
	 		changed = false;
	 	}
	
		public void saveToSettings() {
			// Stores the field parsed as an integer.
			AppSettings.setExportDpi(Integer.parseInt(dpiField.getText()));
			changed = false;
		}
	
		public void actionPerformed(ActionEvent evt) {
			changed = true;
		}
		
		public boolean isChanged() {
			return changed;
		}
	
		public boolean canSave(boolean commit) {
			return true;
		}
	
		public String toString() {
			return "Photoshop Options";
		}
	}
    
    //////////////////////////////
	// 4) Set Up Saving perferences panel
    //////////////////////////////
	public class TDSavePrefs extends JPanel implements ActionListener {
		public static final String ALIGNMENT_VERIFICATION_KEY = "EnableAlignmentVerification";
		
		private JCheckBox verificationBox = new JCheckBox("Enable Alignment Verification");
		private boolean changed = false;
		
		public TDSavePrefs() {
			buildPanel();
		}
		
		public String toString(){
			return "Saving Options";
		}
		
		private void buildPanel(){
			//Layout - Preferences (col)
			double col1 = 10;
			double col2 = TableLayout.FILL;
			double col3 = 10;
	
			double singleBtnHeight = 30;
			double btnHeight = 60;
			double [][] pageSize = {{col1, col2, col3},
									{col1,
									btnHeight,
									singleBtnHeight,
									col1}};
			this.setLayout(new TableLayout(pageSize));
			this.setBorder(new TitledBorder(new EtchedBorder(), "Ruler & Guide Line Preferences"));
			this.add(new JLabel("<html><b>Alignment Verification</b><p>When activated, alignment verification will check" +
					" to make sure that any layers that appear to have one or more of their edges lined up with each other are in " +
					"fact aligned, and not just very close."), "1,1");
			
			// Add the checkbox for alignment verification
			verificationBox.addActionListener(this);
			this.add(verificationBox, "1,2");
			refresh();
		}
	
		public void actionPerformed(ActionEvent evt) {
			changed = true;
		}
	
		public boolean canSave(boolean commit) {
			return true;
		}
	
		/**
		 * Puts true under the alignment verification key in the given defaults map.
		 */
		public void fillDefaults(Map defaults) {
			defaults.put(ALIGNMENT_VERIFICATION_KEY, new Boolean(true));
		}
	
		public void save() {
			AppSettings.setAlignmentVerification(verificationBox.isSelected());
			changed = false;
		}
	
		/**
		 * Used by revertChanges to refill the box after the settings are reloaded.
		 */
		public void refresh() {
			loadFromSettings();
		}
	
		public void loadFromSettings() {
			// Reads the preferences for the panel
			boolean v = AppSettings.isAlignmentVerification();
			verificationBox.setSelected(v);
			changed = false;
		}
	
		public boolean isChanged() {
			return changed;
		}
	}

    /**
     * Projection page: default lab for new projects, stand-alone mode and which screen each
     * component displays on. Choices go straight to ProjectionSales, which saveAndClose saves and
     * revertChanges reloads.
     */
    private class ProjectionPrefs extends JPanel implements ActionListener, ItemListener, LabFinder.LabChooser{
    	private JComboBox labCombo;
    	private JCheckBox standaloneBox;
    	private JButton findLabsButton;
        private JDialog screenDialog;
        private AbstractButton selectedScreenButton;
        private Border selectedBorder;
        /**
         * Set true only by the screen chooser's OK button; showScreenChooser reads it after the
         * modal dialog returns.
         */
        private boolean screenChosen;

        public ProjectionPrefs(){
            screenChosen = false;
            buildPanel();
        }

        private void buildPanel(){
            double fill = TableLayout.FILL,
                   gap = TableLayout.PREFERRED,
                   inset = 10;

            double[][] size = {{inset, inset, inset, 200, 30, gap, fill, inset},
                               {inset, 40, 5, 28, 5, 28, 30, gap, 5, gap, 5, gap, 5, gap, fill, inset}};
            setLayout(new TableLayout(size));
            setBorder(new TitledBorder(new EtchedBorder(), "Projection Preferences"));

            add(new JLabel("<html><b>Default Lab for New Projects"), "1,1,4,1");

            labCombo = new JComboBox();
            // The combo is filled before the item listener is attached, so loading the labs stores
            // no lab choice.
            reloadLabs();
            labCombo.addItemListener(this);

            boolean standalone = false;
            // Set the default
            File currLab = ProjectionSales.getLabFile();

            String labcode = null;
            if (currLab != null) {
                // The lab code is the file name up to its first dot, e.g. "12.lab" gives "12";
                // code "1" means stand-alone.
                labcode = currLab.getName().substring(0, currLab.getName().indexOf("."));
                standalone = labcode.equals("1");
            }

            standaloneBox = new JCheckBox("Use as a stand-alone tool");
            standaloneBox.setActionCommand("standalone");
            standaloneBox.addActionListener(this);
            standaloneBox.setSelected(standalone);
            add(standaloneBox, "2,3,4,3");

            // The item listener is attached now, so selecting the saved lab fires useLab and
            // stores that same lab again; in stand-alone mode the first item is already selected,
            // so nothing fires.
            if (currLab != null) {
                if (standalone) {
                    if (labCombo.getItemCount() > 0)
                        selectLab(((Lab)labCombo.getItemAt(0)).getLabId());
                } else {
                    selectLab(labcode);
                }
            }

            add(labCombo, "3,5");

            findLabsButton = new JButton("Find More Labs");
            findLabsButton.addActionListener(this);
            findLabsButton.setActionCommand("findlabs");
            add(findLabsButton, "5,5");
            updateEnabled();

            add(new JLabel("<html><b>Display Screens for Components"), "1,7,5,7");

            // Compare images option
            add(new JLabel("Compare Images", JLabel.RIGHT), "3,9");
            JButton compareScreen = new JButton("Set Display Screen...");
                compareScreen.setActionCommand("compareScreen");
                compareScreen.addActionListener(this);
            add(compareScreen, "5,9");

            // Slide show option
            add(new JLabel("Slide Show", JLabel.RIGHT), "3,11");
            JButton slideshowScreen = new JButton("Set Display Screen...");
                slideshowScreen.setActionCommand("slideshowScreen");
                slideshowScreen.addActionListener(this);
            add(slideshowScreen, "5,11");

            add(new JLabel("Projection Sales", JLabel.RIGHT), "3,13");
            JButton projectionScreen = new JButton("Set Display Screen...");
                projectionScreen.setActionCommand("projectionScreen");
                projectionScreen.addActionListener(this);
            add(projectionScreen, "5,13");
        }

        /**
         * The lab combo and Find More Labs are usable only when stand-alone is off.
         */
        private void updateEnabled() {
        	labCombo.setEnabled(!standaloneBox.isSelected());
        	findLabsButton.setEnabled(!standaloneBox.isSelected());
        }
        
        private ArrayList loadLabs() {
        	return new ArrayList(LabRegistry.getInstance().getLabs().values());
        }
        
        /**
         * Refills the combo from the lab registry without the stand-alone entry (id "1"), sorted.
         * The loop stops right after its one removal, so the iterator is not used on the changed
         * list. Collections.sort needs the registry's labs to be mutually Comparable.
         */
        public void reloadLabs(){
        	labCombo.removeAllItems();

        	ArrayList labList = loadLabs();
        	if (labList != null) {
        		for (Iterator it = labList.iterator(); it.hasNext();) {
        			Lab item = (Lab)it.next();
        			if (item.getLabId().equals("1")) {
	        			labList.remove(item);
	        			break;
        			}
        		}
	            Collections.sort(labList);
	            for(Iterator it = labList.iterator(); it.hasNext();){
	                labCombo.addItem(it.next());
	            }
        	}

        }

        /**
         * Selects the first item whose lab id equals name; no match leaves the selection
         * unchanged.
         */
        public void selectLab(String name){
            int numItems = labCombo.getItemCount();

            int index = 0;
            for(int i = 0 ; i < numItems ; i++){
                Object item = labCombo.getItemAt(i);
                if(item instanceof Lab){
                    if(name.equals(((Lab)item).getLabId())){
                        labCombo.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }

        /**
         * Loops until a connection is found or the user picks Cancel; Continue, or closing the
         * box, which returns -1, checks again.
         */
        private boolean checkInternet(){
    		dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

            while(true){
                if(ConnectionChecker.isConnected()){
    	    		dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    	    		return true;
                }

    			String msg = ("<html>Please make sure you are connected to the Internet and press the <p>" +
    					"\"Continue\" button. If you are connected to the Internet and you keep <p>" +
    					"receiving this message, you may need to restart the program for it to detect <p>" +
    					"your connection.");

                // Options are listed Cancel then Continue, so a return of 0 is Cancel.
                Object[] options = {"Cancel", "Continue"};
                // Index 0 is "Cancel"
                if(JOptionPane.showOptionDialog(dialog, msg, "Please connect to the Internet",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]) == 0){

    	    		dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    break;
                }
            }
            return false;
        }

        /**
         * Find More Labs opens the lab finder only after the connection check; the stand-alone box
         * and the three screen buttons are handled below.
         */
        public void actionPerformed(ActionEvent evt){
            String action = evt.getActionCommand();

            if("findlabs".equals(action)){
                if(checkInternet())
                    new LabFinder(imageMain, this);
            }else if("standalone".equals(action)){
                if (standaloneBox.isSelected()) {
                    // Confirming stores lab "1"; declining unchecks the box again.
                    int retVal = JOptionPane.showOptionDialog(this, "<html>PLEASE NOTE: The stand-alone tool can only be used to record " +
                            "<p>orders. Any orders created using the stand-alone tool cannot " +
                            "<p>be sent to a lab. <p><p>Would you like to continue?", "Stand-Alone Tool", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                            null, null, null);

                    if (retVal == JOptionPane.YES_OPTION) {
                    	saveLabChoice("1");
                    } else {
                        standaloneBox.setSelected(false);
                    }
                } else {
                    // Turning stand-alone off stores the lab selected in the combo, when there is
                    // one.
                    if (labCombo.getItemCount() > 0)
                        useLab((Lab)labCombo.getSelectedItem());
                }
                updateEnabled();
            }else if("compareScreen".equals(action)){
                // Screen slot 1 is Compare Images, 2 the slide show and 0 projection sales.
                showScreenChooser(1);
            }else if("slideshowScreen".equals(action)){
                showScreenChooser(2);
            }else if("projectionScreen".equals(action)){
                showScreenChooser(0);
            }
        }

        /**
         * JComboBox reports the old item as DESELECTED and the new one as SELECTED, so only
         * SELECTED stores a lab.
         */
        public void itemStateChanged(ItemEvent ie){
            if(ie.getSource() == labCombo && ie.getStateChange() == ItemEvent.SELECTED){
                useLab((Lab)labCombo.getSelectedItem());
            }
        }

        private void useLab(Lab lab){
            saveLabChoice(lab.getLabId());
        }

        /**
         * Points ProjectionSales at "<labs dir>/<code>.lab", e.g. code "12" gives "12.lab".
         */
        private void saveLabChoice(String labcode) {
        	ProjectionSales.setLabFile(new File(AppSettings.getLabsDir(), labcode + ".lab"));
        }

        /**
         * Shows a modal chooser with a thumbnail of each screen as a toggle button; on OK the
         * chosen screen is stored for the given slot.
         */
        private void showScreenChooser(int indexToSet){
            screenDialog = new JDialog(imageMain, "Set Display Screen", true);

            GraphicsEnvironment gr = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice selectedDevice = ProjectionSales.getScreenDevice(indexToSet);
            GraphicsDevice[] devices = gr.getScreenDevices();
            double fill = TableLayout.FILL,
                   gap = TableLayout.PREFERRED,
                   inset = 10;

            double[][] layout = {{fill, gap, fill},
                                 {fill, gap, inset, gap, inset, gap, fill}};
            screenDialog.getContentPane().setLayout(new TableLayout(layout));

            JPanel buttonPanel = new JPanel();

            // More than four screens go in a four-column grid; otherwise the panel keeps JPanel's
            // default FlowLayout in one row.
            if(devices.length > 4)
                buttonPanel.setLayout(new GridLayout(0, 4));

            ButtonGroup group = new ButtonGroup();

            screenDialog.getContentPane().add(new JLabel("<html><b>Available Displays:"), "1,1");

            // OK and Cancel set screenChosen and close; a numeric command (a screen button) moves
            // the green border from the previous choice to the clicked button.
            ActionListener l = new ActionListener(){
                public void actionPerformed(ActionEvent evt){
                    String action = evt.getActionCommand();
                    boolean index = true;

                    if("displayOK".equals(action)){
                        screenChosen = true;
                        screenDialog.dispose();
                        screenDialog = null;
                    }else if("displayCancel".equals(action)){
                        screenChosen = false;
                        screenDialog.dispose();
                        screenDialog = null;
                    }else{
                        try{
                            Integer.parseInt(action);
                        }catch(NumberFormatException nfe){
                            index = false;
                        }

                        if(index){
	                        selectedScreenButton.setBorder(selectedBorder);
	                        ((AbstractButton)evt.getSource()).setBorder(BorderFactory.createLineBorder(Color.green, 2));
	                        selectedScreenButton = (AbstractButton)evt.getSource();
                        }
                    }
                }
            };

            // One capture per screen, flushed once the dialog closes.
            BufferedImage[] captures = new BufferedImage[devices.length];
            for(int i = 0; i < devices.length; i ++){
                GraphicsDevice device = devices[i];

                try{
                    // A screen whose Robot cannot be created is skipped and gets no button.
                    Robot robot = new Robot(device);
                    Rectangle r = device.getDefaultConfiguration().getBounds();
                    captures[i] = robot.createScreenCapture(new Rectangle(0, 0, (int)r.getWidth(), (int)r.getHeight()));

                    // Scales each capture to 200 px wide; a 1920 px screen gives a factor of about
                    // 0.104.
                    double scale = 200.0/captures[i].getWidth();
                    captures[i] = ImageScaler.scale(captures[i], scale);
                    JToggleButton btn = new JToggleButton(new ImageIcon(captures[i]));
                    btn.setBorder(BorderFactory.createLineBorder(buttonPanel.getBackground(), 2));
                    btn.setFocusPainted(false);
                    // The screen currently stored for this slot starts selected and outlined in
                    // green; its plain border is kept so it can be restored when another screen is
                    // clicked.
                    boolean isSelected = device == selectedDevice;
                    btn.setSelected(isSelected);
                    if(isSelected){
                        selectedBorder = btn.getBorder();
                        btn.setBorder(BorderFactory.createLineBorder(Color.green, 2));
                        selectedScreenButton = btn;
                    }

                    btn.addActionListener(l);
                    // The action command is the screen's index in devices, which OK uses to find
                    // the device.
                    btn.setActionCommand(String.valueOf(i));
                    group.add(btn);
                    buttonPanel.add(btn);
                }catch(AWTException awt){
                    System.err.println("Error creating a screen capture: ");
                    awt.printStackTrace();
                }
            }

            screenDialog.getContentPane().add(buttonPanel, "1,3");
            buttonPanel = new JPanel();
            JButton cancelBtn = new JButton("Cancel");
            cancelBtn.setActionCommand("displayCancel");
            cancelBtn.addActionListener(l);
            buttonPanel.add(cancelBtn);

            JButton okBtn = new JButton("OK");
            okBtn.setActionCommand("displayOK");
            okBtn.addActionListener(l);
            buttonPanel.add(okBtn);

            screenDialog.getContentPane().add(buttonPanel, "1,5");
            // Component 1 of the content pane is the thumbnail panel, since the label was added
            // first; its preferred size sets the dialog size.
            Dimension gridSize = ((JPanel)(screenDialog.getContentPane().getComponent(1))).getPreferredSize();
            Dimension btnPanelSize = buttonPanel.getPreferredSize();
            screenDialog.setSize((int)(gridSize.getWidth()+50), (int)(gridSize.getHeight()+btnPanelSize.getHeight()+100));

            screenDialog.setLocationRelativeTo(this);
            screenChosen = false;
            // Modal, so this blocks until OK, Cancel or the close box.
            screenDialog.setVisible(true);

            // Frees the capture images once the chooser has closed.
            for(int i = 0; i < captures.length; i ++){
                if(captures[i] != null){
                    captures[i].flush();
                    captures[i] = null;
                }
            }

            captures = null;

            // screenChosen is cleared before the dialog opens and set to true only by OK, so
            // closing it some other way counts as Cancel. The selected button's action command is
            // the index into devices.
            if(screenChosen){
                // Update the selected properties
                ProjectionSales.setScreenDevice(indexToSet, devices[Integer.parseInt(group.getSelection().getActionCommand())]);
            }
        }

        public String toString(){
            return "Projection";
        }
    }

    /**
     * Networking page: the local computer's panel in the top 30 percent and the remote locations
     * list below it.
     */
    private class NetworkPrefs extends JPanel{

        public NetworkPrefs(JFrame imFrame){
            buildPanel(imFrame);
        }

        private void buildPanel(JFrame imFrame) {
            // Layout - Preferences   (col)
            double space = 10;
            double[][] myRemoteSize = {{space,  TableLayout.FILL,  space},
                                      {space, .3, space,
                                                  TableLayout.FILL, space}};
            this.setLayout(new TableLayout(myRemoteSize));

            this.add(new LocalHostPanel(), "1,1");    //Local computer
            this.add(new RemoteHostPanel(imFrame), "1,3");   //Remote computers
        }

        public String toString(){
            return "Networking";
        }
    }

    /**
     * Shows this computer's name and address and a box that stores whether it may act as a server.
     */
    private class LocalHostPanel extends JPanel implements ItemListener{
        private JCheckBox allowServerBox = null;

        public LocalHostPanel(){
            buildPanel();
        }

        private void buildPanel(){
            double space = 10;
            double [][] size = {{space, TableLayout.FILL, space},
                                {space, TableLayout.FILL, .2, .2, space, .2, space}};
            this.setLayout(new TableLayout(size));
            this.setBorder(new EtchedBorder());

            add(new JLabel("<html><font size=+1><b>Local Computer"), "1,1");

            InetAddress addr;
            // If the local host cannot be resolved only the title is shown and the server box is
            // never created; its listener can fire only from that box.
            try{
                addr = InetAddress.getLocalHost();
                String hostName = addr.getHostName();
                String ipAddress = addr.getHostAddress();
                JLabel hostNameLabel = new JLabel("Local Computer Name: " + hostName);
                JLabel ipAddrLabel = new JLabel("IP Address: " + ipAddress);
                allowServerBox = new JCheckBox("Allow my computer to be used as a Snapworks server", AppSettings.isAllowServer());
                allowServerBox.addItemListener(this);

                add(hostNameLabel, "1,2");
                add(ipAddrLabel, "1,3");
                add(allowServerBox, "1,5");
            }catch(UnknownHostException unv){
                // No host name or address found
            }
        }

        /**
         * Stores the server flag whenever the box changes state.
         */
        public void itemStateChanged(ItemEvent evt){
            AppSettings.setAllowServer(allowServerBox.isSelected());
        }
    }

    /**
     * Remote locations list with Add, Remove and Help. Add and Remove change AppSettings at once.
     */
    private class RemoteHostPanel extends JPanel implements ActionListener{
        private JFrame frame = null;
        private JList locationList = null;
        private DefaultListModel listModel = null;
        private JButton addButton = null;
        private JButton removeButton = null;
        private JButton helpButton = null;

        public RemoteHostPanel(JFrame frame){
            this.frame = frame;
            buildPanel();
        }

        private void buildPanel(){
            double space = 10;
            double [][] size = {{space, .5, space, .3, .2, space},
                                {5, .1, space, TableLayout.FILL, 5, 28, 5}};
            this.setLayout(new TableLayout(size));
            this.setBorder(new EtchedBorder());

            add(new JLabel("<html><font size=+1><b>Remote Computers"), "1,1,3,1");

            JPanel hPanel = new JPanel();
            hPanel.add(new JLabel("Help"));
            helpButton = new JButton(IconLoader.getIcon("Help16.gif"));
            helpButton.addActionListener(this);
            helpButton.setMaximumSize(new Dimension(15,15));
            helpButton.setPreferredSize(new Dimension(15,15));
            helpButton.setToolTipText("Networking Help");
            hPanel.add(helpButton);

            add(hPanel, "4,1");

            // re-add the remote hosts
            listModel = new DefaultListModel();
            locationList = new JList(listModel);

            // The list starts with the saved remote locations.
            List remoteLocations = AppSettings.getRemoteLocations();
            for(int i = 0; i < remoteLocations.size(); i ++)
                listModel.addElement(remoteLocations.get(i));

            locationList.setBorder(new EtchedBorder());
            add(locationList, "1,3,4,3");

            addButton = new JButton("Add Remote Location...");
            addButton.addActionListener(this);
            add(addButton, "1,5");

            removeButton = new JButton("Remove Selected Location");
            removeButton.addActionListener(this);
            add(removeButton, "3,5,4,5");
        }

        /**
         * Add picks a shared folder, works out the host and relative path, checks that the folder
         * is writable and then stores a RemoteLocation; Remove deletes the selected one; Help
         * opens the network help.
         */
        public void actionPerformed(ActionEvent evt) {
            if(evt.getSource() == addButton){
                boolean success = true;
                FileChooser f = new FileChooser();
                f.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                boolean approved = f.showOpenDialog(this) == JFileChooser.APPROVE_OPTION;
                String hostName = null;
                if (approved) {
                    File file = f.getSelectedFile();

                    if (file != null) {
                        // Strip the share prefix from the chosen path
                        String path = file.getPath();
                        // For "\\server\share\folder" this leaves "share\folder"; for a Mac path
                        // "/Volumes/share/folder" (no "\\") the same steps leave "share/folder".
                        // The result is the path stored in the RemoteLocation.
                        String fileName = path.substring(path.indexOf("\\\\") + 1);
                        String tmp = fileName.substring(fileName.indexOf(File.separator) + 1);
                        fileName = tmp.substring(tmp.indexOf(File.separator) + 1);
                        File remoteFile = new File(fileName);
                        String hostIP = path;
                        tmp = null;

                        File remoteFolder = null;

                        // On the Mac the share is mounted under /Volumes, so ask for the host name
                        if(!AppSettings.isWindows){
                            remoteFolder = file;

                            // Asks for the host name in a modal dialog holding the package-level
                            // RemoteHostPanel (named in full because this inner class has the same
                            // name); a null name means the user backed out and nothing is added.
                            JDialog dummy = new JDialog(frame, "Add Remote Computer", true);
                            double[][] dummySize = {{10, TableLayout.FILL, 10},
                                                    {10, TableLayout.FILL, 10}};
                            dummy.getContentPane().setLayout(new TableLayout(dummySize));
                            com.torberel.client.RemoteHostPanel p = new com.torberel.client.RemoteHostPanel(dummy);
                            if(AppSettings.isMac)
                            	dummy.setSize(360, 345);
                            else
                            	dummy.setSize(368, 350);
                            dummy.setLocation(WelcomePanel.computeCenteredLocation(dummy, frame));
                            dummy.getContentPane().add(p, "1,1");
                            dummy.setVisible(true);
                            hostName = p.getRemoteHostName();
                            success = hostName != null;
                        }else{
                            // Get the hostname from the UNC path
                            String sub = path.substring(path.indexOf("\\\\") + 2);
                            // "\\server\share\folder" gives host "server", and the folder to test
                            // is rebuilt as \\server\share\folder.
                            hostName = sub.substring(0, sub.indexOf(File.separator));
                            remoteFolder = new File("\\\\" + hostName, remoteFile.getPath());
                        }

                        if(success){
	                        // Check to make sure it is writable here
	                        boolean isWritable = true;
	                        // Finds an unused name, test.txt, then test1.txt, test2.txt and so on,
	                        // so an existing file is never overwritten.
	                        File testFile = new File(remoteFolder, "test.txt");
	                        int count = 1;
	
	                        while (testFile.exists())
	                            testFile = new File(remoteFolder, "test" + count++ + ".txt");
	
	                        try {
	                            // Create a file and then delete it immediately
	                            FileOutputStream out = new FileOutputStream(testFile);
	                            out.close();
	                        } catch (IOException ioe) {
	                            DialogUtils.showMessageDialog(imageMain, "<html>The directory you selected does not " +
	                                    "have the appropriate share <p>settings in place. Please " +
	                                    "make sure you have the folder set up <p>to allow writing " +
	                                    "and try again. <p>", "Unable to Write to Folder", JOptionPane.WARNING_MESSAGE);
	                            // A folder that cannot take a new file is not added.
	                            isWritable = false;
	                        }
	
	                        if (isWritable) {
	                            RemoteLocation loc = new RemoteLocation(hostName, remoteFile);
	                            listModel.addElement(loc);
	                            AppSettings.addRemoteLocation(loc);
	                        }
	
	                        // Finally, delete the test file
	                        testFile.delete();
                        }
                    }
                }
            }else if(evt.getSource() == removeButton){
                // Removes the selected location
                RemoteLocation loc = (RemoteLocation)locationList.getSelectedValue();
                listModel.removeElement(loc);
                AppSettings.removeRemoteLocation(loc);
            }else if(evt.getSource() == helpButton){
                // Displays a bunch of information about remoted computers
               showNetworkInfo(dialog);
            }
        }
    }

    /**
     * SlideShowPrefs - Panel used to display SlideShow interface to user preferences
     */
    private class SlideShowPrefs extends JPanel implements ActionListener, ChangeListener{
        private JCheckBox randomBox = null;
        private JCheckBox hideBox = null;
        private JList songList = null;
        private JCheckBox cropBox = null;
        private JRadioButton fitButton = null;
        private JTextArea volumeLabel = null;

        public SlideShowPrefs(){
            // The music section is built only when projection sales are enabled.
            buildPanel(ImageMain.projectionSalesEnabled);
        }

        private void buildPanel(boolean standAlone){
            // Layout - Preferences   (col)
            double secondsHeight = 45;
            // A taller first row on the Mac or wide layout so the description fits.
            if (AppSettings.usesWideLayout || AppSettings.isMac)
            	secondsHeight = 62;
            
            JPanel mainPanel = new JPanel();
            double panelWidth = 200;
            double musicWidth = 130;
            double h = 24;
            double size = 5;
            double[][] mainSize = null;
            // The longer row list adds the music, keyboard help and volume rows; the shorter one
            // ends after the crop mask row.
            if(standAlone){
                mainSize = new double[][]    {{size, panelWidth, size, 55, 40, musicWidth, size},
                                              {size, secondsHeight, h, 30, h, size, h, 18, 30, h, size, h, size, 0, 15, h, 15, h, size, 28, 28, 44, 15, 18, size, 18, size, 75, size, 18, TableLayout.FILL, size}};
            }else{
                mainSize = new double[][]    {{size, panelWidth, size, 55, 40, musicWidth, size},
                                              {size, secondsHeight, h, 30, h, size, h, 18, 30, h, size, h, size, 0, 15, h, TableLayout.FILL, size}};
            }
            
            mainPanel.setLayout(new TableLayout(mainSize));

            //**** Prepare the 'seconds' setting ****//
            mainPanel.add(new JLabel("<html><b>Image Duration</b><p>Please specify below the number of seconds you want to wait before " +
                    "switching to the next image"), "1,1,5,1");

            // Create the top text panel
            mainPanel.add(new JLabel("Seconds between images:"), "1,2,r,c");

            // Create and initialize the seconds spinner
        	IntSpinnerModel valueModel = new IntSpinnerModel(5, 0, 60, 1);
        	// The seconds spinner starts at the saved value, which applySettings compares against
        	// on save.
        	slideSecondsSpinner = new SpinnerField(valueModel);
        	slideSecondsSpinner.setValue(new Integer(AppSettings.getSlideShowSeconds()));

            mainPanel.add(slideSecondsSpinner, "3,2");

            //**** Prepare the 'size' of image setting ****//
            mainPanel.add(new JLabel("<html><b>Image Size</b>"), "1,3,l,b");

            JRadioButton aButton = new JRadioButton("Display image at its 100% size");
            aButton.setName("100%");
            aButton.addActionListener(this);
            mainPanel.add(aButton, "1,4,4,4");

            fitButton = new JRadioButton("Fit the image to the size of the screen");
            fitButton.setName("FitToSize");
            fitButton.addActionListener(this);
            mainPanel.add(fitButton, "1,6,4,6");
            // The group makes the two size choices exclusive.
            ButtonGroup imageSizeGroup = new ButtonGroup();
            imageSizeGroup.add(aButton);
            imageSizeGroup.add(fitButton);

            boolean fPrefs = AppSettings.isSlideShowFitToScreen();
            aButton.setSelected(!fPrefs);
            fitButton.setSelected(fPrefs);

            //*** Prepare the 'Image transition' settings **//
            mainPanel.add(new JLabel("<html><b>Image Fade</b>"), "1,8,l,b");

            final JRadioButton fadeNone = new JRadioButton("No fade between images");
            fadeNone.setName("NoTrans");
            fadeNone.addActionListener((ActionListener)this);
            mainPanel.add(fadeNone, "1,9,4,9");

            JRadioButton fadeInto = new JRadioButton("Fade into the next image");
            fadeInto.setName("Fade");
            fadeInto.addActionListener((ActionListener)this);
            mainPanel.add(fadeInto, "1,11,4,11");

            ButtonGroup transitionGroup = new ButtonGroup();
            transitionGroup.add(fadeInto);
            transitionGroup.add(fadeNone);


            // "fade-background" or "fade-next-image" selects Fade, any other stored value No fade,
            // and a null value leaves both unselected.
            String transition = AppSettings.getSlideShowTransition();
            if (transition != null) {
                if (transition.equals("fade-background") || transition.equals("fade-next-image")) {
                	fadeInto.setSelected(true);
                } else {
                    fadeNone.setSelected(true);
                }
            }

            //*** The first crop mask status
            cropBox = new JCheckBox("Crop images using the first Crop Mask");
            cropBox.setName("FirstCropMask");
            cropBox.addActionListener(this);
            if ( AppSettings.isSlideShowFirstCropMask())
            	cropBox.setSelected(true);

            // The crop box is built and listened in every mode but added only outside the
            // designer.
            if (!ImageMain.isTemplateDesigner)
            	mainPanel.add(cropBox, "1,15,4,15"); // Disable this for Template Designer

            if (standAlone) {
                mainPanel.add(new JLabel("<html><b>Music</b>"), "1,17,l,b");
                ArrayList songNames = loadSongNames();
                songList = new JList(new Vector(songNames));
                JScrollPane scrollPane = new JScrollPane(songList);
                mainPanel.add(scrollPane, "1,19,2,21");
                JButton addSong = new JButton("Add");
                addSong.setName("addSong");
                addSong.addActionListener(this);
                mainPanel.add(addSong, "3,19,4,19");
                JButton deleteSong = new JButton("Remove");
                deleteSong.setName("deleteSong");
                deleteSong.addActionListener(this);
                mainPanel.add(deleteSong, "3,20,4,20");
                randomBox = new JCheckBox("Play the music in a random order");
                randomBox.setName("rand");
                randomBox.addActionListener(this);
                if (AppSettings.isRandomMusic()) {
                    randomBox.setSelected(true);
                } else {
                    randomBox.setSelected(false);
                }
                mainPanel.add(randomBox, "1,23,4,23");
                hideBox = new JCheckBox("Start with the control options hidden");
                hideBox.setName("hide");
                hideBox.addActionListener(this);
                if (AppSettings.isHideSlideShowControls()) {
                    hideBox.setSelected(true);
                } else {
                    hideBox.setSelected(false);
                }
                mainPanel.add(hideBox, "1,25,4,25");
                String volControlText = "<html><p>The keyboard controls for the slideshow are:</p>"
                    + "<p>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp <b>Tab</b>: Hide &nbsp &nbsp <b>Esc</b>: Quit</p>"
                    + "<p>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp <b>S</b>: Stop &nbsp &nbsp <b>P</b>: Pause &nbsp &nbsp <b>M</b>: Mute" +
                    		" &nbsp &nbsp <b>V</b>: Show Volume Panel</p>"
                        + "<p>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp <b>KeyPad-L</b>: Prev Image &nbsp &nbsp <b>KeyPad-R</b>: "
                        + "Next Image</p>"
                        + "<p>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp <b>KeyPad-U</b>: Volume Up &nbsp &nbsp <b>KeyPad-D</b>:" +
                        		" Volume Down</p>";
                mainPanel.add(new JLabel(volControlText), "1,27,5,27");
	            double [][] volSize = {{120, 5, 25, 5, 80, 25},
	            					  {18}};
	            JPanel volPanel = new JPanel();
	            volPanel.setLayout(new TableLayout(volSize));

	            volPanel.add(new JLabel("Default Volume Level:"), "0,0");
                // Volume runs from 0 to 100 and starts at the saved volume; the text area beside
                // it shows the number.
                JSlider volSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, AppSettings.getSlideShowVolume());
                volSlider.setName("volume");
                volSlider.addChangeListener(this);
                volPanel.add(volSlider, "4,0");
                volumeLabel = new JTextArea();
                volumeLabel.setText(new Integer(volSlider.getValue()).toString());
                volPanel.add(volumeLabel, "2,0");

                mainPanel.add(volPanel, "1,29,3,29");
            }
            // Finally, add the panel to the main Panel (hence this class)
            double [][] layout = {{TableLayout.FILL}, {TableLayout.FILL}};
            this.setLayout(new TableLayout(layout));
            this.setBorder(new TitledBorder(new EtchedBorder(), "Slideshow Preferences"));

            JScrollPane scroll = new JScrollPane(mainPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.getVerticalScrollBar().setUnitIncrement(5);
            this.add(scroll, "0,0");

            // Validate
            this.validate();
        }

        /**
         * The number updates while the slider is dragged, but the volume is stored only once the
         * drag ends.
         */
        public void stateChanged(ChangeEvent ce){
            String name = ((Component)ce.getSource()).getName();
            if(name == null)
                return;

            if (name.equals("volume")) {
                JSlider source = (JSlider)ce.getSource();
                volumeLabel.setText(String.valueOf(source.getValue()));

                if (!source.getValueIsAdjusting())
                	AppSettings.setSlideShowVolume(source.getValue());
            }
        }

        /**
         * Returns the file names of the saved songs, or null when there is no song list.
         */
        private ArrayList loadSongNames() {
            ArrayList songNames = new ArrayList();
            ArrayList songs = AppSettings.getSongs();

            if (songs != null) {
                for (int i=0 ; i < songs.size() ; i++) {
                    File f = (File)songs.get(i);
                    songNames.add(f.getName());
                }
                return songNames;
            }
            return null;
        }

        /*
         * Responds to the slide show preference controls
         */
        public void actionPerformed(ActionEvent e){
            String name = ((Component)e.getSource()).getName();

            // A null name means we can't deal with this...just return
            if(name == null)
                return;

            // Watch for 'properties' we need to set internally
            if(name.equals("FirstCropMask")){
            	AppSettings.setSlideShowFirstCropMask(cropBox.isSelected());
            }else if(name.equals("FadeMove")){
            	AppSettings.setSlideShowTransition("move-and-fade");
            }else if(name.equals("Fade")){
                // Fade out the old image, and fade into the new image
            	AppSettings.setSlideShowTransition("fade-next-image");
            }else if(name.equals("NoTrans")){
                // Swap out old image for new image without delay or fade
            	AppSettings.setSlideShowTransition("no-fade");
            }else if(name.equals("FitToSize")){
                // User wants to fit the image to the size of the screen
            	AppSettings.setSlideShowFitToScreen(fitButton.isSelected());
            }else if(name.equals("100%")){
                // User wants to show the image at its own size
            	AppSettings.setSlideShowFitToScreen(fitButton.isSelected());
            }else if(name.equals("addSong")){
                // Check to make sure the required files for playing music are here

                boolean success = false;

                // Adding songs needs three audio decoding classes; if any cannot be loaded the
                // user is told the music files are missing and nothing is added.
                try{
                	Class.forName("org.tritonus.share.sampled.AudioFormats");
                	Class.forName("javazoom.jl.player.AudioDevice");
                	Class.forName("javazoom.spi.mpeg.sampled.file.MpegAudioFileFormat");
                	success = true;
                } catch (ClassNotFoundException e2) {
                	success = false;
                }

                if (success) {
	                File files[] = chooseSongs();
	                if (files != null) {
	                    boolean add = false;
	
	                    for (int i=0 ; i < files.length ; i++) {
	                        File file = files[i];
	
	                        if (file != null) {
	                            // First check to make sure this file is not already added
	                            add = false;
	                            ArrayList songs = AppSettings.getSongs();
	                            for (int j=0 ; j < songs.size() ; j++) {
	                                if (file.getName().equals(((File)songs.get(j)).getName())) {
	                                    add = true;
	                                    break;
	                                }
	                            }
	
	                            int retCode = -1;
	                            if (add)
	                                retCode = JOptionPane.showConfirmDialog(this, "Warning: " + file.getName() + " has already been added to the project.\nContinue with add?", "File Already Added", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	
	                            // retCode stays -1 when no question was asked, so the file is
	                            // added; only No skips it, and closing the question box also adds.
	                            add = retCode != JOptionPane.NO_OPTION ? true : false;
	
	                            if (add) {
	                                try{
	                                    // Opening an audio stream checks that the format can be
	                                    // read before the song is stored; on failure the file is
	                                    // reported and skipped.
	                                    AudioSystem.getAudioInputStream(file).close();
	
	                                    // Store the song in the settings
	                                	AppSettings.addSong(file);
	                                    songList.setListData(new Vector(loadSongNames()));
	                                } catch (UnsupportedAudioFileException | IOException ex) {
	                                    DialogUtils.showMessageDialog(this, "Unable to load file " + file.getName() + "!", "Unable To Load", JOptionPane.WARNING_MESSAGE);
	                                }
	                            }
	                        }
	                    }
	                }
                }else
                	DialogUtils.showMessageDialog(this, 
            	"<html>Files needed to play music are missing from this installation <p>of Snapworks. If you would like to use this feature, you will need <p>to reinstall Snapworks.", 
            	"Unable to find music libraries", JOptionPane.WARNING_MESSAGE);
                
            }else if(name.equals("deleteSong")){
                // Removes the selected songs and refreshes the list; with nothing selected it only
                // warns.
                int [] indices = songList.getSelectedIndices();

                if (indices.length != 0) {
                    removeSongs(indices);
                    songList.setListData(new Vector(loadSongNames()));
                } else {
                    JOptionPane.showMessageDialog(this,"Warning:  No file has been selected to delete","File Error",JOptionPane.WARNING_MESSAGE);
                }
            }else if(name.equals("rand")){
                boolean random = randomBox.isSelected();
                AppSettings.setRandomMusic(random);
            }else if(name.equals("hide")){
                boolean hide = hideBox.isSelected();
                AppSettings.setHideSlideShowControls(hide);
            }
        }

        //removeSongs - Removes one or more songs from the settings
        private void removeSongs(int [] list) {
            ArrayList songs = AppSettings.getSongs();

            if (songs != null) {
                for (int i=list.length-1 ; i >= 0 ; i--) {
                    if (i < songs.size() && i >= 0) {
                        AppSettings.removeSong(list[i]);
                    }
                }
            } else {
                JOptionPane.showMessageDialog(this,"Warning:  No files were found in the database when an attempt was made to delete a file","File Error",JOptionPane.WARNING_MESSAGE);
            }
        }

        //chooseSongs - Shows the file chooser for songs and returns the chosen files, or null
        private File [] chooseSongs()
        {
            // Returns the chosen files, or null on cancel, and remembers the first file's folder
            // as the song folder for next time.
            File [] chosenFile = null;

            File initialDirectory = AppSettings.getSongDirectory();
            FileChooser jfc = new FileChooser(initialDirectory);

            jfc.setMultiSelectionEnabled(true);

            //We need to set the extensions looking for in the file filter
            ExtensionFileFilter filter = new ExtensionFileFilter();
            filter.addExtension("mp3");
            filter.addExtension("wav");
            filter.setDescription("MP3 & WAV Files");

            jfc.setFileFilter(filter);

            if(jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION){
                chosenFile = jfc.getSelectedFiles();

                if(chosenFile != null){
                    if(chosenFile.length > 0){
                        AppSettings.setSongDirectory(chosenFile[0].getParentFile());
                    }
                }
            }
            return chosenFile;
        }

        public String toString(){
            return "SlideShow";
        }

    }

    // Captures the photoOne Settings
    private class PhotoOnePrefs extends JPanel{
    	/**
    	 * Text fields by order context; saveSettings writes each field's text as the id for its
    	 * context.
    	 */
    	private HashMap fieldsByKey = new HashMap();
    	JTextField installFolderField = null;
    	
        public PhotoOnePrefs() {
            buildPanel();
        }

        private void buildPanel() {
            // Layout - Preferences   (col)
            double[][] mainSize = {{10, 0, TableLayout.PREFERRED, 0, 10},
                    {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 12,
                    TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 12,
                    TableLayout.PREFERRED, 12, TableLayout.PREFERRED, 0,
                    TableLayout.PREFERRED, 12, TableLayout.PREFERRED, 12, TableLayout.PREFERRED, 5}};
            this.setLayout(new TableLayout(mainSize));
            this.setBorder(new TitledBorder(new EtchedBorder(), "PhotoOne Integration"));

            add(new JLabel("<html><b>PhotoOne Overview </b>" +
            		" <br>PhotoOne is a comprehensive studio management software program that has been a " +
            		"<br>market leader for over 15 years.  PhotoOne provides professional photographers the " +
            		"<br>tools to manage their studio(s) in an organized and systematic fashion. After " +
            		"<br>capturing your client\u2019s information in the client relationship management portion of " +
            		"<br>the software, you are able to move seamlessly to point-of-sale, marketing, payment " +
            		"<br>processing and workflow templates (and much more). Time tested, comprehensive " +
            		"<br>features and a market leader \u2013 for more information, visit:"), "2,1");

            add(new HyperlinkLabel("http://www.photoonesoftware.com"), "2,3");

            add(new JLabel("<html><b>PhotoOne Integration</b><br>Enabling the PhotoOne integration will allow you to send your order information " +
            		"<br>to PhotoOne when you submit a lab order, or at any point thereafter using the \"Send " +
            		"<br>To PhotoOne\" button that will appear at the top of \the Invoicing tab."), "2,5");
            
            final JCheckBox autoSendBox = new JCheckBox("<html>Automatically send orders received through Snapworks Storefronts and processed " +
            	"<br>with Storefront Order Automation into PhotoOne.<html>");
            
            final JCheckBox enableBox = new JCheckBox("<html>Enable PhotoOne integration.");
            enableBox.setSelected(AppSettings.isPhotoOneEnabled());
            // Enabling or disabling clears the auto-send box, makes it usable only when enabled,
            // and flags the invoicing toolbar for rebuilding on save.
            enableBox.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent evt) {
            		AppSettings.setPhotoOneEnabled(enableBox.isSelected());
            		autoSendBox.setSelected(false);
            		autoSendBox.setEnabled(enableBox.isSelected());
            		
            		// Refresh the invoicing panel on save
            		projectionsChanged = true;
            	}
            });
            add(enableBox, "2,7");

            autoSendBox.setSelected(AppSettings.isPhotoOneAutoSend());
            autoSendBox.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent evt) {
            		JCheckBox source = (JCheckBox)evt.getSource();
            		AppSettings.setPhotoOneAutoSend(source.isSelected());
            	}
            });
            
            add(new JLabel("<html><b>PhotoOne Install Folder:"), "2,11");
            JPanel installPanel = new JPanel(new TableLayout(new double[][] {{TableLayout.FILL, 5, TableLayout.PREFERRED}, {TableLayout.PREFERRED}}));
            installFolderField = new JTextField();
            // The folder field starts with the saved install path, else a fixed default folder
            // when it exists, else empty.
            if (PhotoOnePreferences.getPhotoOnePath() != null) {
            	installFolderField.setText(PhotoOnePreferences.getPhotoOnePath().getAbsolutePath());
            } else if (new File("C:\\p6").exists()) {
            	installFolderField.setText("C:\\p6");
            }
            installPanel.add(installFolderField, "0,0");

            JButton browse = new JButton("Browse...");
            // Starts browsing in the field's folder or the default directory when the field is
            // empty; a chosen file is replaced by its folder, and a folder that does not exist is
            // rejected with a warning.
            browse.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent evt) {
                    String initialPath = "".equals(installFolderField.getText())
                            ? FileUtils.getDefaultDirectory().getAbsolutePath() : installFolderField.getText();

                    FileChooser jfc = new FileChooser(new File(initialPath));
                    jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                    if(jfc.showDialog(PhotoOnePrefs.this, "Select...") == JFileChooser.APPROVE_OPTION){
                        File file = jfc.getSelectedFile();
                        if(file.isFile())
                            file = file.getParentFile();

                        if(!file.exists()){
                            JOptionPane.showMessageDialog(PhotoOnePrefs.this, "<html>The folder you specified does not exist. " +
                            		"<br>Please select the folder where PhotoOne is installed.", "Folder Does Not Exist", JOptionPane.WARNING_MESSAGE);
                        }else{
                            // Set the location of the Folder
                        	installFolderField.setText(file.getAbsolutePath());
                        }
                 }
               }
             });
            installPanel.add(browse, "2,0");
            add(installPanel, "2,13");
                
            this.validate();
        }

        public String toString() {
            return "PhotoOne Integration";
        }

        /**
         * Returns true at once when the integration is disabled. Otherwise writes each context's
         * id, then requires the install folder to exist; false makes saveAndClose stop and leave
         * the dialog open.
         */
        public boolean saveSettings() {
        	if (!AppSettings.isPhotoOneEnabled()) {
        		return true;
        	}
        	
        	// Save the PhotoOneIds to the file
        	for (Iterator it = fieldsByKey.entrySet().iterator() ; it.hasNext() ; ) {
        		Map.Entry entry = (Map.Entry)it.next();
        		
        		String savedId = ((JTextField)entry.getValue()).getText();
        		if (savedId != null) {
        			PhotoOnePreferences.setPhotoOneId((OrderContext)entry.getKey(), savedId);
        		}
        	}

        	// Checked after the ids are stored, so a bad folder leaves the ids set in memory but
        	// not written to file.
        	File saveDirectory = new File(installFolderField.getText());
        	if (!saveDirectory.exists()) {
                DialogUtils.showMessageDialog(PreferencesPanel.this, "<html>Error: The path you provided to the PhotoOne install" +
                		"<p>folder does not exist. Please double check the path " +
                		"<p>you entered and try to save again.", "Bad PhotoOne Path", JOptionPane.WARNING_MESSAGE);
        		return false;
        	}
        	
        	// Save the PhotoOnePath to the file
        	PhotoOnePreferences.setPhotoOnePath(saveDirectory.getAbsolutePath());
        	
        	// Save the file
        	PhotoOnePreferences.save();
        	return true;
        }
    }

    // Captures the Order Management Settings
    private class OrderManagementPrefs extends JPanel implements ActionListener {
    	/**
    	 * Each check box writes OrderManagementPrefs as soon as it is clicked. The values are
    	 * saved to file only by Save.
    	 */
    	private final JCheckBox automationBox;
    	private final JCheckBox uploadBox;
    	private final JCheckBox dropShipBox;
    	
    	public OrderManagementPrefs() {
    		automationBox = new JCheckBox("Turn Storefront Order Automation On");
    		uploadBox = new JCheckBox("Turn Automatic Uploading On");
    		dropShipBox = new JCheckBox("Turn Drop Shipping On");
    		
    		// Remember that order management started out disabled
    		if (!Boolean.valueOf(com.torberel.core.manage.order.OrderManagementPrefs.getGlobalPref("order-management-enabled")))
    			orderManagementChanged = true;
    		buildPanel();
    	}

    	/**
    	 * Lays the three sections in a scroll pane that fills the page; the wrapped text areas use
    	 * the page background to look like labels.
    	 */
    	private void buildPanel() {
    		JPanel orderManPanel = new JPanel();
            double [][] mainSize = {{5, 30, 30, TableLayout.FILL, 15},
			  		                {5, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 
			  		                	15, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 
			  		                	15, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 5}};
            orderManPanel.setLayout(new TableLayout(mainSize));
            
            // Turn Storefront Order Automation On
            orderManPanel.add(new JLabel("<html><strong>Turn Storefront Order Automation On"), "1,1,3,1");

            
            final JTextArea addPhotoOneLabel1 = new JTextArea();
            addPhotoOneLabel1.setEditable(false);
            addPhotoOneLabel1.setLineWrap(true);
            addPhotoOneLabel1.setWrapStyleWord(true);
            addPhotoOneLabel1.setBackground(this.getBackground());
            addPhotoOneLabel1.setText("Storefront Order Automation allows you to automate the process of sending online orders to your lab for fulfillment." +
            	" You will no longer have to go into the Storefronts tab to download orders. It also provides you with one central location to view all your storefront orders," +
            	" regardless of which events the order were placed on. You can specify your personal settings based on what level of control you want on orders." +
            	" If you would like orders to be downloaded into the Invoicing Screen automatically, but not uploaded to your lab, just select the Storefront Order Automation checkbox below." +
            	" If you wish to have all orders go directly to your lab for fulfillment, make sure to select Automatic Upload below as well.");
            orderManPanel.add(addPhotoOneLabel1, "1,3,3,3");
            
            
            // All three boxes start from the stored global preferences; the dependent two start
            // disabled when order management is off.
            boolean orderManagementEnabled = Boolean.valueOf(com.torberel.core.manage.order.OrderManagementPrefs.getGlobalPref("order-management-enabled"));
            automationBox.setSelected(orderManagementEnabled);
            automationBox.setActionCommand("ENABLE_OM");
            automationBox.addActionListener(this);
            orderManPanel.add(automationBox, "2,5,3,5");
            
            // Turn Automatic Uploading On
            orderManPanel.add(new JLabel("<html><strong>Turn Automatic Uploading On"), "2,7,3,7");

            final JTextArea addPhotoOneLabel2 = new JTextArea();
            addPhotoOneLabel2.setEditable(false);
            addPhotoOneLabel2.setLineWrap(true);
            addPhotoOneLabel2.setWrapStyleWord(true);
            addPhotoOneLabel2.setBackground(this.getBackground());
            addPhotoOneLabel2.setText("With Storefront Order Automation on, all orders will download automatically into Snapworks Digital Studio (accessible on the Invoicing tab)." +
            	" With Automatic Upload on, all orders will then go directly to your preferred lab." +
            	" Automatic Upload allows you to have total 'hands free' online order fulfillment.");
            orderManPanel.add(addPhotoOneLabel2, "2,9,3,9");
            
            uploadBox.setEnabled(orderManagementEnabled);
            uploadBox.setSelected(Boolean.valueOf(com.torberel.core.manage.order.OrderManagementPrefs.getGlobalPref("is-auto-upload-enabled")));
            uploadBox.setActionCommand("ENABLE_AUTO_UPLOAD");
            uploadBox.addActionListener(this);
            orderManPanel.add(uploadBox, "3,11");
            
            // Turn Drop Shipping On
            orderManPanel.add(new JLabel("<html><strong>Turn Drop Shipping On"), "2,13,3,13");

            final JTextArea addPhotoOneLabel3 = new JTextArea();
            addPhotoOneLabel3.setEditable(false);
            addPhotoOneLabel3.setLineWrap(true);
            addPhotoOneLabel3.setWrapStyleWord(true);
            addPhotoOneLabel3.setBackground(this.getBackground());
            addPhotoOneLabel3.setText("If you would like your storefront orders to get shipped directly to your online customers, please check the checkbox below." +
            	" Please Note: If an order is received that requires fulfillment through a photo lab that does not offer drop shipping through Snapworks, the order will instead" +
            	" be shipped to your studio.");          
            orderManPanel.add(addPhotoOneLabel3, "2,15,3,15");
            
            dropShipBox.setEnabled(orderManagementEnabled);
            dropShipBox.setSelected(Boolean.valueOf(com.torberel.core.manage.order.OrderManagementPrefs.getGlobalPref("is-drop-shipping-enabled")));
            dropShipBox.setActionCommand("ENABLE_DROP_SHIPPING");
            dropShipBox.addActionListener(this);
            orderManPanel.add(dropShipBox, "3,17");
            
            double [][] pageSize = {{TableLayout.FILL}, {TableLayout.FILL}};
            this.setLayout(new TableLayout(pageSize));
            JScrollPane scrollPane = new JScrollPane(orderManPanel);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.getVerticalScrollBar().setUnitIncrement(3);
            scrollPane.setBackground(this.getBackground());
            this.add(scrollPane, "0,0");
            this.setBorder(new TitledBorder(new EtchedBorder(), "Storefront Order Automation"));
            this.validate();
    	}

    	public String toString() {
            return "Storefront Order Automation";
        }

		/**
		 * Writes the clicked box's state to its global preference. For automation, the stored
		 * value is read back and used to enable or disable the dependent boxes, which keep their
		 * checked state while disabled.
		 */
		public void actionPerformed(ActionEvent e) {
			String action =  ((JCheckBox)e.getSource()).getActionCommand();
			if (action != null) {
				if ("ENABLE_OM".equals(action)) {
					com.torberel.core.manage.order.OrderManagementPrefs.setGlobalPref("order-management-enabled", String.valueOf(automationBox.isSelected()));
					boolean orderManagementEnabled = Boolean.valueOf(com.torberel.core.manage.order.OrderManagementPrefs.getGlobalPref("order-management-enabled"));
					uploadBox.setEnabled(orderManagementEnabled);
					dropShipBox.setEnabled(orderManagementEnabled);
				} else if ("ENABLE_AUTO_UPLOAD".equals(action)) {
					com.torberel.core.manage.order.OrderManagementPrefs.setGlobalPref("is-auto-upload-enabled", String.valueOf(uploadBox.isSelected()));
				} else if ("ENABLE_DROP_SHIPPING".equals(action)) {
					com.torberel.core.manage.order.OrderManagementPrefs.setGlobalPref("is-drop-shipping-enabled", String.valueOf(dropShipBox.isSelected()));
				}
			}
		}
    }
    
    ////////////////////////////////////////////////
    /// Image sequencing for lab orders
    ///////////////////////////////////////////////
    private class OrderingPrefs extends JPanel implements ActionListener{
        public OrderingPrefs(){
            buildPanel();
        }

        private void buildPanel() {
            // Layout - Preferences   (col)
            double [][] mainSize = {{5, TableLayout.FILL, 5},
                                    {5, 22, 10, TableLayout.PREFERRED, 10, 22, 5, 22, 5, 22, 5}};
            this.setLayout(new TableLayout(mainSize));
            this.setBorder(new TitledBorder(new EtchedBorder(), "Ordering Preferences"));

            add(new JLabel("<html><b>Image Sequencing"), "1,1");
            add(new JLabel("<html>When ordering images from your lab, you have three options as to " +
            			   "how you would like the lab to physically sequence your images. You may select " +
            			   "alpha-numerically, or set it to sequence the images in the sequence that they " +
            			   "appear on the Light Table. NOTE: In order to sequence via a group on the Light " +
            			   "Table, your lab must be setup to do so as well. Please make your selection below."), "1,3");
            final JRadioButton numSort = new JRadioButton("Sort ordered images alpha-numerically");
            // The initial selection comes from the stored method; a value matching neither option
            // leaves both unselected.
            numSort.setSelected(AppSettings.getOrderSortMethod().equals("sort_images_alpha_numeric"));
            numSort.addActionListener(this);
            numSort.setActionCommand("sort_images_alpha_numeric");
            add(numSort, "1,5");

            final JRadioButton groupSort = new JRadioButton("Sort based on the sequence of the Ordered Images group");
            groupSort.setSelected(AppSettings.getOrderSortMethod().equals("sort_images_via_ordered_images"));
            groupSort.addActionListener(this);
            groupSort.setActionCommand("sort_images_via_ordered_images");
            add(groupSort, "1,7");
            
            ButtonGroup bg = new ButtonGroup();
            bg.add(numSort);
            bg.add(groupSort);

            this.validate();
        }

        public String toString(){
            return "Ordering Preferences";
        }

        /**
         * User has changed the ordering option
         */
        public void actionPerformed(ActionEvent evt){
            if (evt.getActionCommand().equals("sort_images_alpha_numeric")) {
            	AppSettings.setOrderSortMethod("sort_images_alpha_numeric");
            	projectionsChanged = true;
            } else if (evt.getActionCommand().equals("sort_images_via_ordered_images")) {
            	AppSettings.setOrderSortMethod("sort_images_via_ordered_images");
            	projectionsChanged = true;
            }
        }
    }
}

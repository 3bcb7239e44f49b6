/*
 * Builds the client's main window, holds the open project and routes every menu command. The
 * constructor creates the tab panels once, sets the static instance that other classes read (the
 * drop handler asks it for the current project), and installs a menu bar whose items send action
 * command strings to actionPerformed. openProject locks the project folder before setting
 * currentProject and pointing the panels at it; closeProject saves, unlocks and clears them.
 * installMenuBar is rerun whenever the project or registration changes, refilling proItems so
 * project-only items are enabled just while a project is open. main builds the window on the event
 * thread, then starts hot keys, updates and importers, and queues the welcome dialog.
 */
package com.torberel.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.torberel.client.album.AlbumFrame;
import com.torberel.client.album.flush.FlushAlbumWindow;
import com.torberel.client.album.flush.ImageEditorPanel;
import com.torberel.client.album.flush.prefs.LabOnlyLoginShortcut;
import com.torberel.client.album.flush.prefs.Preferences;
import com.torberel.client.group.GroupPanel;
import com.torberel.client.labtemplates.TemplateEditorPanel;
import com.torberel.client.lightroom.LightroomImporter;
import com.torberel.client.lightroom.LightroomPlugin;
import com.torberel.client.registration.ProductInfo;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.StorefrontHelpPanel;
import com.torberel.core.TorbeRelException;
import com.torberel.core.design.FolioDesignTask;
import com.torberel.core.file.FileLockManager;
import com.torberel.core.importer.ImportManager;
import com.torberel.core.manage.order.OrderManagement;
import com.torberel.core.manage.order.OrderManagementPrefs;
import com.torberel.core.studio.StudioApplication;
import com.torberel.imagealigner.view.AlignerPanel;
import com.torberel.imagealigner.view.FileSelectionListener;
import com.torberel.utils.AppSettings;
import com.torberel.utils.HotKeyEventQueue;
import com.torberel.utils.ImageItem;
import com.torberel.utils.Lab;
import com.torberel.utils.UpdateManager;

/**
 * The main window of the client and the program's start.
 */
public class ImageMain extends JFrame implements MouseListener, ActionListener {

	/**
	 * Set by the constructor, so it holds the last window built; main and other classes reach the
	 * window and its current project through it.
	 */
	public static ImageMain instance;

	public static String productName = "LP Digital Studio";
	public static String shortVersion = "5.2";
	public static String version = "5.2.0";
	public static String build = "1";
	/**
	 * Computed once when the class loads, from shortVersion and build ("5.2" and "1" give "5.2
	 * (build 1)"); later changes to those fields do not update it.
	 */
	public static String fullVersion = shortVersion + " (build " + build + ")";

	// editions and modes
	public static boolean salesMode;
	public static boolean cisMode;
	public static boolean cisEdition;
	public static boolean projectionEdition;
	public static boolean projectionSalesMode;
	public static boolean projectionSalesEnabled = true;
	public static boolean webRegistration = true;
	public static boolean noRestartNeeded = true;
	public static boolean templatesEnabled = true;
	public static boolean isTemplateDesigner;
	public static boolean isStudioMode;
	public static boolean isSimpleMode;
	public static boolean proEnabled = true;
	public static boolean extendedMode;
	public static boolean standaloneMode;
	public static boolean standalone;
	public static boolean offlineMode;
	public static boolean useAppSettings = true;

	// debugging and labs
	public static boolean debugMode;
	public static boolean singleLabDebug;
	public static boolean multiLabMode = true;
	public static boolean allowAnyLab;
	public static boolean labZipEnabled;

	// features
	public static boolean groupShortcutsEnabled = true;
	public static boolean rankingsEnabled = true;
	public static boolean rankingKeysEnabled = true;
	public static boolean showRankings = true;
	public static boolean skipEditPanelRefresh;
	public static boolean hasTallToolbar;
	public static boolean popupEnabled = true;
	public static boolean lowResExport = true;
	public static boolean albumUpdatesEnabled;

	/**
	 * Shared by openProject (lab loading, product choice, project registration), the folio task
	 * and the order manager, so all of them see the same labs and projects.
	 */
	public static StudioApplication application = new StudioApplication();

	/**
	 * Set only by refreshLabSettings: true when the current lab's server type is "millers",
	 * ignoring case.
	 */
	public boolean isLoading;
	public boolean isFiveVersion = true;

	/**
	 * Kept as fields, not rebuilt with the menus, so their check state survives each
	 * installMenuBar; setToolsVisible and setFilingVisible keep them in step with the layout.
	 */
	public JCheckBoxMenuItem albumMenuItem = new JCheckBoxMenuItem("Album Builder");
	public JCheckBoxMenuItem filingMenuItem = new JCheckBoxMenuItem("Filing/Grouping");
	public JCheckBoxMenuItem quickToolsMenuItem = new JCheckBoxMenuItem("Quick Tools");
	/**
	 * Non-null only between a Quick Tools check and uncheck in actionPerformed.
	 */
	public QuickToolsBar quickToolsWindow;

	private JTabbedPane tabbedPane;
	private JSplitPane filingSplit;
	private LightTablePanel lightTable;
	private CropMaskPanel editPanel;
	private OrderPanel invoicingPanel;
	private TemplateEditorPanel designerPanel;
	private CompositeExportPanel exportPanel;
	private GroupPanel groupPanel;
	private AlignerPanel aligner;
	private AlbumFrame toolPanel;
	private OrderManagement orderManager;
	private JMenuItem folioItem;
	/**
	 * Menu items and toggles that need an open project; installMenuBar clears and refills it, and
	 * enableProComponents enables them only when currentProject is set.
	 */
	private ArrayList proItems = new ArrayList();
	/**
	 * main adds the ImportManager here; getImporters hands out this same collection.
	 */
	private Collection importers = new ArrayList();

	/**
	 * currentProject and projectLock are set together by openProject and cleared together by
	 * closeProject.
	 */
	private ImageProject currentProject;
	private FileLockManager projectLock;

	public ImageMain() {
		super(productName + " " + shortVersion);
		instance = this;
		// The frame does not close itself; windowClosing goes through exitApplication so the
		// project is saved and its lock released before the process ends.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exitApplication();
			}
		});
		lightTable = new LightTablePanel(this);
		editPanel = new CropMaskPanel(this);
		invoicingPanel = new OrderPanel(this);
		designerPanel = new TemplateEditorPanel(this);
		exportPanel = new CompositeExportPanel(this);
		groupPanel = new GroupPanel(this);
		toolPanel = new AlbumFrame(this);
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Light Table", lightTable);
		tabbedPane.addTab("Edit / Order", editPanel);
		tabbedPane.addTab("Invoicing", invoicingPanel);
		tabbedPane.addTab("Composite Designer", designerPanel);
		tabbedPane.addTab("Composite Export", exportPanel);
		tabbedPane.addTab("Storefront", new StorefrontHelpPanel(this).getMainPanel());
		// the export tab shows the project's composites as it comes to the front
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (tabbedPane.getSelectedComponent() == exportPanel)
					exportPanel.refresh();
			}
		});
		// Starts empty; setFilingVisible(true) fills it with the group panel and the tabs.
		filingSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		// Runs with no project open, so every project-only item and the folio item start disabled.
		installMenuBar();
		setSize(1024, 740);
		setLocationRelativeTo(null);
	}

	public JTabbedPane getTabbedPane() {
		return tabbedPane;
	}

	public LightTablePanel getLightTable() {
		return lightTable;
	}

	public CropMaskPanel getEditPanel() {
		return editPanel;
	}

	public OrderPanel getInvoicingPanel() {
		return invoicingPanel;
	}

	public ImageEditorPanel getDesignerPanel() {
		return designerPanel;
	}

	public GroupPanel getGroupPanel() {
		return groupPanel;
	}

	public AlbumFrame getToolPanel() {
		return toolPanel;
	}

	public AlignerPanel getAligner() {
		// Built on first use; the file listener is attached once, and it imports into whatever
		// project is open when a file is chosen, stamped with the current time.
		if (aligner == null) {
			aligner = new AlignerPanel();
			// "Save & Add to Project" takes the saved montage into the open project
			aligner.addFileListener(new FileSelectionListener() {
				public void fileChosen(File f) {
					try {
						currentProject.importImage(f, System.currentTimeMillis());
					}
					catch (IOException e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(ImageMain.this,
								"The image could not be added to the project:\n" + e.getMessage(),
								productName, JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		}
		return aligner;
	}

	public ImageProject getCurrentProject() {
		return currentProject;
	}

	public Lab getCurrentLab() {
		// Null when no project is open.
		return currentProject == null ? null : currentProject.getLab();
	}

	public Collection getImporters() {
		return importers;
	}

	public boolean isTrialMode() {
		// Trial whenever the version 5 product is not registered.
		return !Registration.isRegistered(ProductInfo.DIGITAL_STUDIO_V5);
	}

	/**
	 * Locks the project's folder for this computer and shows it. Returns null when the project is
	 * open, "" when the file system cannot lock, or the name of the computer that holds the lock.
	 */
	public String openProject(ImageProject project) {
		// A fresh lock per call; it is kept only if locking succeeds.
		FileLockManager lock = new FileLockManager(new ClientLockOwner(), project.getProjectDir());
		try {
			// A null map means the lock is ours; otherwise the map describes the holder.
			Map holder = lock.lock();
			if (holder != null) {
				Object host = holder.get("HostName");
				// Falls back to "unknown" so a caller still gets a non-empty name when the holder
				// has no HostName.
				return host == null ? "unknown" : host.toString();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any failure while locking returns "" and leaves the open project and the panels
			// untouched.
			return "";
		}
		// State changes only after the lock is held; the later steps read currentProject, so this
		// assignment must come first.
		projectLock = lock;
		currentProject = project;
		setTitle(productName + " " + shortVersion + " - " + project.getProjectName());
		lightTable.setCurrentGroup(project);
		groupPanel.setProject(project);
		project.addOrderListener(invoicingPanel);
		designerPanel.setCurrentGroup(project);
		// The designer's composites load in the background so opening does not wait for them.
		designerPanel.getSelectionModel().loadInBackground();
		getAligner().attachClient(project);
		// a lab installed since the start (Find More Labs, or the demo lab on the first start)
		if (application.getLab(project.getLab().getLabId()) == null)
			application.loadLab(project.getLab().getLabId() + ".lab");
		// Runs after the lab file is loaded, so the application knows the lab it selects.
		application.selectProduct(project.getLab());
		// Registers the folder with the project manager together with the project file AppSettings
		// gives for it.
		application.getProjectManager().createProject(project.getProjectDir(), AppSettings.getProjectFileFor(project.getProjectDir()));
		// getCurrentLab reads currentProject, so the lab settings follow the newly opened project.
		refreshLabSettings();
		// Rebuilt so project items enable, the group menu appears and the folio item follows the
		// lab's catalog.
		installMenuBar();
		// the order automation turned on at an earlier run works on the lab of the open project
		if ("true".equals(OrderManagementPrefs.getGlobalPref("order-management-enabled")))
			trySubmitOrder(true, false, false);
		return null;
	}

	/**
	 * Saves and releases the open project, if any; nothing keeps it open, so this gives true.
	 */
	public boolean closeProject() {
		if (currentProject == null)
			return true;
		// Saved before the cache drop and the unlock, so the writes happen while this computer
		// still holds the lock.
		currentProject.saveProjectFull();
		ProjectCache.getInstance().closeProject(currentProject);
		currentProject.removeOrderListener(invoicingPanel);
		if (projectLock != null)
			projectLock.unlock();
		projectLock = null;
		currentProject = null;
		lightTable.setCurrentGroup(null);
		groupPanel.setProject(null);
		invoicingPanel.clearContent();
		editPanel.showImage(null);
		setTitle(productName + " " + shortVersion);
		// Always true, also when no project was open.
		return true;
	}

	public void refreshLabSettings() {
		// a Miller's lab takes its orders in the Miller's form
		Lab lab = getCurrentLab();
		// A lab with server type "Millers" gives true; no lab, or any other type, gives false; the
		// toolbar is rebuilt after the flag is set.
		isLoading = lab != null && "millers".equalsIgnoreCase(lab.getServerType());
		invoicingPanel.buildToolBar();
		editPanel.refresh();
	}

	public void refreshEditList(List images) {
		// The navigator gets its own copy, so later changes to the caller's list do not reach it.
		editPanel.getImageNavigator().setImages(new ArrayList(images));
	}

	public void showInEditPanelDefault(Object image) {
		// Anything but an ImageItem throws ClassCastException here.
		showInEditPanel((ImageItem) image, true);
	}

	public void showInEditPanel(ImageItem image, boolean select) {
		editPanel.showImage(image);
		if (select)
			tabbedPane.setSelectedComponent(editPanel);
	}

	// a new composite shows in the designer tab when the light table is in front
	public void showLightTab() {
		if (tabbedPane.getSelectedComponent() == lightTable)
			tabbedPane.setSelectedComponent(designerPanel);
	}

	public void refreshDisplay() {
		validate();
		repaint();
	}

	public void selectItem(Object item) {
		showInEditPanelDefault(item);
	}

	public void setFilingVisible(boolean visible) {
		filingMenuItem.setSelected(visible);
		// Both candidates are removed first, so the previous layout is cleared whichever it was;
		// the tabs are then added either inside the split or directly.
		getContentPane().remove(filingSplit);
		getContentPane().remove(tabbedPane);
		if (visible) {
			filingSplit.setLeftComponent(groupPanel);
			filingSplit.setRightComponent(tabbedPane);
			getContentPane().add(filingSplit, BorderLayout.CENTER);
		}
		else
			getContentPane().add(tabbedPane, BorderLayout.CENTER);
		// Validates and repaints so the swapped components are laid out again.
		refreshDisplay();
	}

	public void setToolsVisible(boolean visible) {
		albumMenuItem.setSelected(visible);
		// Removing first keeps repeated calls from stacking the panel; it is added back at the
		// bottom only when visible.
		getContentPane().remove(toolPanel);
		if (visible)
			getContentPane().add(toolPanel, BorderLayout.SOUTH);
		refreshDisplay();
	}

	public void openEditorWindow() {
		FlushAlbumWindow window = new FlushAlbumWindow(this);
		// The layout is built before sizing and showing the window.
		window.buildLayout();
		window.setSize(1000, 740);
		window.setLocationRelativeTo(this);
		window.setVisible(true);
	}

	public void trySubmitOrder(boolean start, boolean console, boolean firstTime) {
		// Created on first need and reused until closeOrderManager; start and console are
		// independent, so either can run alone.
		if (orderManager == null)
			orderManager = new OrderManagement(this, application, application.getProjectManager());
		if (start)
			orderManager.startProcessing();
		if (console)
			orderManager.showConsole(firstTime);
	}

	public void closeOrderManager() {
		if (orderManager != null) {
			orderManager.shutdown();
			// Cleared after shutdown so the next trySubmitOrder builds a new manager.
			orderManager = null;
		}
	}

	public void lockUi() {
		// Only the tabs are disabled; enableProComponents turns them back on.
		tabbedPane.setEnabled(false);
	}

	public void disableProComponents() {
		for (int i = 0; i < proItems.size(); i++)
			((Component) proItems.get(i)).setEnabled(false);
	}

	public void enableProComponents() {
		tabbedPane.setEnabled(true);
		for (int i = 0; i < proItems.size(); i++)
			((Component) proItems.get(i)).setEnabled(currentProject != null);
	}

	/**
	 * needsProject puts the item in proItems, so enableProComponents controls it.
	 */
	private JMenuItem item(JMenu menu, String text, String command, boolean needsProject) {
		JMenuItem item = new JMenuItem(text);
		item.setActionCommand(command);
		item.addActionListener(this);
		menu.add(item);
		if (needsProject)
			proItems.add(item);
		return item;
	}

	public void installMenuBar() {
		// Every item is built anew below, so the old list is dropped to keep it to the current
		// menu's items.
		proItems.clear();
		JMenuBar menuBar = new JMenuBar();
		JMenu file = new JMenu("File");
		item(file, "New / Open Project...", "welcome", false);
		item(file, "Close Project", "close", true);
		item(file, "Manage Projects...", "manage", false);
		item(file, "Batch Order...", "batch", true);
		file.addSeparator();
		item(file, "Exit", "exit", false);
		menuBar.add(file);

		JMenu view = new JMenu("View");
		for (AbstractButton b : new AbstractButton[] { albumMenuItem, filingMenuItem, quickToolsMenuItem }) {
			// Removing before adding keeps one registration per toggle, since these toggles
			// outlive each rebuild; two would run actionPerformed twice per click.
			b.removeActionListener(this);
			b.addActionListener(this);
			view.add(b);
		}
		filingMenuItem.setActionCommand("filing");
		quickToolsMenuItem.setActionCommand("quicktools");
		albumMenuItem.setActionCommand("album");
		// Album and filing need a project; Quick Tools stays enabled without one.
		proItems.add(albumMenuItem);
		proItems.add(filingMenuItem);
		menuBar.add(view);

		JMenu composites = new JMenu("Composites");
		item(composites, "New Composite...", "newcomposite", true);
		item(composites, "Composite Designer...", "designer", true);
		folioItem = item(composites, "Folio Design...", "folio", true);
		menuBar.add(composites);
		if (currentProject != null)
			menuBar.add(lightTable.getGroupMenu());

		JMenu setup = new JMenu("Setup");
		item(setup, "Preferences...", "preferences", false);
		menuBar.add(setup);

		JMenu help = new JMenu("Help");
		item(help, "Check for Updates...", "updates", false);
		item(help, "Registration...", "registration", false);
		item(help, "About", "about", false);
		menuBar.add(help);
		setJMenuBar(menuBar);
		// Runs after all items exist, and also re-enables the tabs.
		enableProComponents();
		// Set after enableProComponents so it overrides it: enabled only when the project's lab is
		// known to the application and has a folio catalog.
		folioItem.setEnabled(currentProject != null && currentProject.getLab() != null
				&& application.getLab(currentProject.getLab().getLabId()) != null
				&& application.getLab(currentProject.getLab().getLabId()).getFolioCatalog() != null);
		validate();
	}

	public void rebuildMenuBar() {
		installMenuBar();
	}

	// the designer windows changed their zoom: the menus show the new state
	public void updateZoomMenu() {
		rebuildMenuBar();
	}

	/**
	 * Dispatches on the command strings set in installMenuBar; a command not listed does nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if ("welcome".equals(command))
			showWelcome();
		else if ("close".equals(command))
			closeProject();
		else if ("manage".equals(command))
			new ManageProjectsPanel(this);
		else if ("batch".equals(command))
			new BatchOrderPanel(this);
		else if ("exit".equals(command))
			exitApplication();
		else if ("album".equals(command)) {
			// Turning the album on when registration is needed and the trial check fails puts the
			// box back to unchecked; otherwise the panel follows the box, on or off.
			if (albumMenuItem.isSelected() && Registration.needsAlbumRegistration()
					&& !Registration.checkAlbumDesignerTrial(this))
				albumMenuItem.setSelected(false);
			else
				setToolsVisible(albumMenuItem.isSelected());
		}
		else if ("designer".equals(command))
			openEditorWindow();
		else if ("newcomposite".equals(command)) {
			tabbedPane.setSelectedComponent(designerPanel);
			designerPanel.getSelectionModel().newComposite(null, null);
		}
		else if ("folio".equals(command)) {
			try {
				// Any TorbeRelException while starting the task is shown in an error dialog.
				new FolioDesignTask(application, currentProject).start();
			}
			catch (TorbeRelException ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this,
						"Folio Design could not be started:\n" + ex.getMessage(),
						productName, JOptionPane.ERROR_MESSAGE);
			}
		}
		else if ("filing".equals(command))
			setFilingVisible(filingMenuItem.isSelected());
		else if ("quicktools".equals(command)) {
			// A window is made only if none exists and closed only if one does; a check state
			// already matching the window changes nothing.
			if (quickToolsMenuItem.isSelected() && quickToolsWindow == null)
				quickToolsWindow = new QuickToolsBar(this);
			else if (!quickToolsMenuItem.isSelected() && quickToolsWindow != null) {
				quickToolsWindow.closeDialog();
				quickToolsWindow = null;
			}
		}
		else if ("preferences".equals(command))
			new PreferencesPanel(this);
		else if ("updates".equals(command))
			new UpdateManager(this).checkForUpdates();
		else if ("registration".equals(command))
			new RegistrationDialog(this, false);
		else if ("about".equals(command))
			new AboutDialog();
	}

	/**
	 * The welcome dialog: open a recent project or create one. It returns once the user is done.
	 */
	public void showWelcome() {
		WelcomePanel welcome = new WelcomePanel(this);
		welcome.showDialog();
		// Returns once the welcome session completes; the menus are then rebuilt since a project
		// may have been opened.
		welcome.getSession().await();
		installMenuBar();
	}

	// the updater's answer when the installed files may have changed the registration
	public void onLicenseChanged(boolean changed) {
		// Rebuilds the menus whatever the flag.
		rebuildMenuBar();
	}

	// the update changed nothing: go on with the start
	public void retryStartup() {
		setVisible(true);
	}

	public void exitApplication() {
		// Order manager first, then the open project is saved and unlocked, then settings are
		// saved before the process exits.
		closeOrderManager();
		closeProject();
		AppSettings.save();
		dispose();
		System.exit(0);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public static void main(String[] args) throws Exception {
		// One read of the edition sets both sales flags.
		salesMode = projectionSalesMode = AppSettings.isSalesEdition();
		lowResExport = AppSettings.isLowResExport();
		// Called only for its side effect; the result is not kept.
		LabRegistry.getInstance();
		Registration.startRegistrationCheck(0);
		// invokeAndWait returns after the constructor ran on the event thread, so instance is set
		// for the lines below.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				new ImageMain().setVisible(true);
			}
		});
		// the hot keys are the main window's, so they go in once it stands (the queue installs itself)
		HotKeyEventQueue.getInstance();
		new LabOnlyLoginShortcut(new Preferences());
		UpdateManager.startUpdate(instance);
		ImportManager importManager = new ImportManager(instance);
		LightroomImporter lightroomImporter = new LightroomImporter(importManager);
		AppSettings.lightroomController.setImporter(lightroomImporter);
		// Lightroom is watched only when its plugin is installed; the importer is handed to the
		// controller either way.
		if (LightroomPlugin.getInstance().isInstalled())
			lightroomImporter.startWatching();
		instance.importers.add(importManager);
		// Queued on the event thread after the importers are registered, so the welcome dialog
		// comes after all start-up work.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				instance.showWelcome();
			}
		});
	}
}

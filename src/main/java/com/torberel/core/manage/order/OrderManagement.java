package com.torberel.core.manage.order;

import com.torberel.client.ImageMain;
import com.torberel.client.millers.MillersOrderCreator;
import com.torberel.client.millers.MillersOrderSettings;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.OrderErrors;
import com.torberel.client.webalbum.WebAlbumConfig;
import com.torberel.client.webalbum.WebAlbumOrder;
import com.torberel.core.TorbeRelException;
import com.torberel.core.StudioAccount;
import com.torberel.core.system.LabSystem;
import com.torberel.core.system.ProjectRegistry;
import com.torberel.core.studio.StudioApplication;
import com.torberel.core.ui.BaseFrame;
import com.torberel.core.ui.StandardDialog;
import com.torberel.core.ui.common.WarningDialog;
import com.torberel.utils.AppSettings;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.Lab;
import com.torberel.utils.LabLookup;
import com.torberel.utils.order.OrderCreator;
import com.torberel.utils.order.OrderEvents;
import com.torberel.utils.order.OrderSettings;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class OrderManagement implements OrderUploadTask.UploadListener, MillersUploadTask.UploadListener {
	/**
	 * WINDOW_WIDTH Constant Number for Application Console Window Width
	 */
	public static final int WINDOW_WIDTH = 600;

	/**
	 * WINDOW_HEIGHT Constant Number for Application Console Window Height
	 */
	public static final int WINDOW_HEIGHT = 500;

	/**
	 * MAX_WINDOW_WIDTH Constant Number for Application Console Window Width
	 */
	public static final int MAX_WINDOW_WIDTH = 600;

	/**
	 * MAX_WINDOW_HEIGHT Constant Number for Application Console Window Height
	 */
	public static final int MAX_WINDOW_HEIGHT = 500;

	private static final int MARGIN = 30;

	/**
	 * Reference to the Main Application Frame
	 */
	public JFrame frame;

	/**
	 * Reference to the Project Registry
	 */
	public ProjectRegistry systemConfig;

	/**
	 * Reference to Main Application Studio Instance
	 */
	public StudioApplication studio;

	/**
	 * Reference to Order Processor for Order Statii and Creation
	 */
	OrderTreeModel orderProcessor;

	/**
	 * Reference to Lab Configuration Instance
	 */
	StudioAccount labConfig;

	/**
	 * Reference to Studio Settings Instance
	 */
	LabSystem settings;

	/**
	 * Reference to the Current Lab
	 */
	Lab imageMain;

	/**
	 * Reference to Storefront Order Console Dialog Reference
	 */
	OrderManageFrame console;

	/**
	 * Reference to Storefront Order Automation Window Reference
	 **/
	StorefrontOrderDialog automationWindow;

	/**
	 * Order Entry Count
	 */
	int enterCount;

	/**
	 * Order Other Count
	 */
	int otherCount;

	/**
	 * Count of Orders Logged After Upload
	 */
	int uploadFailCount;

	/**
	 * Order Automation Started Flag (Pertaining to Console Dialog Initiated)
	 */
	boolean automationStarted = false;

	/**
	 * Generic Icon Reference for Order Automation's GUI
	 */
	ImageIcon iconInvalid;

	/**
	 * Generic Icon Reference for Order Automation's GUI
	 */
	ImageIcon iconYielded;

	/**
	 * Generic Icon Reference for Order Automation's GUI
	 */
	ImageIcon iconVerified;

	/**
	 * Generic Icon Reference for Order Automation's GUI
	 */
	Icon iconMoreInfoError;

	/**
	 * Generic Icon Reference for Order Automation's GUI
	 */
	Icon iconMoreInfoWarning;

	/**
	 * Generic Icon Reference for Order Automation's GUI
	 */
	Icon iconMoreInfo;

	/**
	 * Generic Icon Reference for Order Automation's GUI
	 */
	Icon iconSetupProfile;

	/**
	 * Reference to List of Selected Orders
	 */
	private ArrayList selectedOrders = null;

	/**
	 * Reference to Upload Count
	 */
	private int uploadCount = 0;

	/**
	 * Reference to List of Lab Accounts from StorefrontOrders
	 */
	private Map labAccounts;

	/**
	 * Reference to Order Management Processor to Refresh Orders
	 **/
	private OrderManagementProcessHandler processHandler = null;

	/**
	 * Local Instance of OMSemaphore to Pause Order Management Process as Needed
	 */
	private final OMSemaphore semaphore = new OMSemaphore();

	/**
	 * Running State Flag
	 */
	private static boolean running = false;

	/**
	 * <p>
	 * Default Constructor with initialization of Fields
	 */

	public OrderManagement(JFrame frame, StudioApplication studio, ProjectRegistry systemConfig) {
		this.frame = frame;
		this.studio = studio;
		this.systemConfig = systemConfig;
		startThreads();
	}

	/**
	 * Initializes the settings, the order tree model, the selection list and the
	 * icons.
	 * 
	 * @return true, if successful
	 */
	private boolean startThreads() {
		boolean initialized = true;

		// Load Settings and Profile Information
		this.settings = this.studio.getCurrentLab();
		// The registry passed to the constructor is replaced here with the studio's own.
		this.systemConfig = this.studio.getProjectManager();
		this.imageMain = ImageMain.instance.getCurrentLab();
		this.labConfig = new StudioAccount(this.settings);

		// The Order Tree Model
		this.orderProcessor = new OrderTreeModel(this.studio, this);

		// Initialize List of Selected Orders
		this.selectedOrders = new ArrayList();

		// Test for Intialization Result
		if (this.orderProcessor == null || this.studio == null || this.selectedOrders == null) {
			initialized = false;
		}

		// Load Icons
		this.iconInvalid = IconLoader.loadIcon("icon-manage-order-invalid.png");
		this.iconYielded = IconLoader.loadIcon("icon-manage-order-yielded.png");
		this.iconVerified = IconLoader.loadIcon("icon-manage-order-verified.png");
		this.iconMoreInfoError = IconLoader.loadIcon("icon-manage-order-more-info-error.png");
		this.iconMoreInfoWarning = IconLoader.loadIcon("icon-manage-order-more-info-warning.png");
		this.iconMoreInfo = IconLoader.loadIcon("icon-manage-order-more-info.png");
		this.iconSetupProfile = IconLoader.loadIcon("icon-manage-order-setup-studio-profile.png");

		return initialized;
	}

	/**   Getter/Setter for Default Value */
	public ProjectRegistry getSystemConfig() {
		return this.systemConfig;
	}

	/**   Getter/Setter for Default Value */
	public StudioApplication getStudio() {
		return this.studio;
	}

	/**
	 * <p>
	 * Closes the console and opens up the Storefront Order Automation window if any
	 * orders have been counted.
	 * <p>
	 * 
	 * @return always false
	 */
	public boolean openAutomation() {
		boolean retVal = false;
		// The console is closed first, and the automation dialog is shown only when at least one
		// count is above zero.
		this.closeConsoleWindow();

		this.automationWindow = new StorefrontOrderDialog(this);
		if (this.closeAutomation()) {
			this.automationWindow.showModal();
			this.automationStarted = true;
		}

		return retVal;
	}

	/**
	 * Release console.
	 */
	public void releaseConsole() {

		if (this.console != null) {
			this.console = null;
		}
	}

	/**
	 * Close out the Storefront Order Automation dialog, disposing of it.
	 */
	private void closeAutomationWindow() {
		if (this.automationWindow != null) {
			this.automationWindow.closeDialog();
			this.automationWindow.dismiss();
			this.automationWindow = null;
		}
	}

	/**
	 * Close out the Storefront Order Console window, disposing of it.
	 */
	private void closeConsoleWindow() {
		if (this.console != null) {
			this.console.hideWindow();
			if (this.console.mainLayout != null) {
				this.console.validateContextPanel();
			}
			this.console = null;
		}
	}

	/**
	 * Show the Storefront Order Console window.
	 * 
	 * @param firstTime the first time
	 */
	public void showConsole(boolean firstTime) {
		// Only one of the two windows is shown at a time, so the automation window is closed
		// before the console opens.
		this.closeAutomationWindow();

		if (this.console == null) {
			this.console = new OrderManageFrame(this, this.frame);
			// The sizes are set before checkMainPanel packs the window at them.
			this.console.setMainSize(WINDOW_WIDTH, WINDOW_HEIGHT);
			this.console.setMaxSize(MAX_WINDOW_WIDTH, MAX_WINDOW_HEIGHT);
			// Default, minimum and maximum are the same numbers and resizing is off, so the
			// console stays fixed at 600 by 500.
			this.console.setContextSize(WINDOW_WIDTH, WINDOW_HEIGHT);
			if (this.console != null && this.console.checkMainPanel()) {
				this.console.refreshPanels();
				this.console.reloadPanels();
				this.console.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
				this.console.setResizable(false);
				this.console.setLocationRelativeTo(this.frame);
				// the context size too, so the settings opened beside the orders have their room
				this.console.showWindow();
			}
		}
		if (this.console != null) {
			if (firstTime) {
				this.console.showConfig();
			}
			this.console.setVisible(true);
			this.console.toFront();
			this.automationStarted = true;
			if (firstTime) {
				DialogUtils.showMessage(this.console, "<html>Congratulations, you have successfully enabled Storefront Order<br>"
						+ "Automation! For your convenience, the tool's console has been<br>" + "opened for you automatically. Please take a minute and review additional<br>"
						+ "settings for the tool, which have also been opened, and can be found<br>" + "on the right-hand side of the console.",
						"Storefront Order Automation Configuration", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	/**
	 * Convenience method to pop up a warning dialog.
	 * 
	 * @param message the message
	 * @param title the title
	 * @return true, if confirm warning
	 */
	protected boolean confirmWarning(String message, String title) {
		WarningDialog dialog = null;
		// This requires console to be set, since its style supplies the warning icon. The answer
		// counts as accepted only if the dialog reports it.
		if ((dialog = new WarningDialog(null, this.console, message, title)) != null) {
			dialog.showModal();
		}
		return ((dialog != null && dialog.isAccepted()) ? true : false);
	}

	/**   Getter/Setter for Default Value */
	public LabSystem getSettings() {
		return this.settings;
	}

	/**   Getter/Setter for Default Value */
	public StudioAccount getLabConfig() {
		return this.labConfig;
	}

	/**   Getter/Setter for Default Value */
	public int getEnterCount() {
		return this.enterCount;
	}

	/**
	 * Increment the count and open the automation window if this is the first order.
	 * 
	 * @throws TorbeRelException the lab prints exception
	 */
	public void enter() throws TorbeRelException {
		if (!isActive()) {
			throw new TorbeRelException("Forcefully Exiting Storefront Storefront Order Automation...");
		}
		this.enterCount++;
		// The automation window is opened only for the first entered order, and only when neither
		// window has been started.
		if (!this.automationStarted && this.enterCount == 1) {
			this.automationStarted = this.openAutomation();
		}
	}

	/**   Getter/Setter for Default Value */
	public int getOtherCount() {
		return this.otherCount;
	}

	/**
	 * Increment other orders count.
	 * 
	 * @throws TorbeRelException the lab prints exception
	 */
	public void incrementOther() throws TorbeRelException {
		if (!isActive()) {
			throw new TorbeRelException("Forcefully Exiting Storefront Storefront Order Automation...");
		}

		this.otherCount++;
	}

	/**   Getter/Setter for Default Value */
	public int getUploadFailCount() {
		return this.uploadFailCount;
	}

	/**
	 * Increments the count by one; the argument is not used.
	 * 
	 * @param count the count
	 * @throws TorbeRelException the lab prints exception
	 */
	public void incrementUploadFailCount(int count) throws TorbeRelException {

		this.uploadFailCount++;
	}

	/**
	 * Tests whether any of the order counts is greater than zero.
	 * 
	 * @return true, if any order has been counted
	 */
	private boolean closeAutomation() {
		return this.getEnterCount() > 0 || this.getUploadCount() > 0 || this.getOtherCount() > 0 || this.getUploadFailCount() > 0;
	}

	/**   Getter/Setter for Default Value */
	public OrderTreeModel getOrderProcessor() {
		return this.orderProcessor;
	}

	/**   Getter/Setter for Default Value */
	public int getUploadCount() {
		return this.uploadCount;
	}

	/**
	 * Sets the upload count.
	 * 
	 * @param uploadCount the upload count
	 * @throws TorbeRelException the lab prints exception
	 */
	public void setUploadCount(int uploadCount) throws TorbeRelException {
		int previousCount = this.uploadCount;
		this.uploadCount = uploadCount;
		// The window is refreshed only when the count changes. refreshWindow throws when inactive,
		// so this setter can throw too.
		if (uploadCount != previousCount) {
			this.refreshWindow();
		}
	}

	/**   Getter/Setter for Default Value */
	public Map getLabAccounts() {
		return this.labAccounts;
	}

	/**
	 * Populates the selectedOrders collection with an order to prepare for upload
	 * processing.
	 * 
	 * @param order the order
	 * @return if the order was successfully added
	 */
	public boolean addSelectedOrder(MarketOrder order) {
		boolean success = false;
		// Null orders and duplicates are rejected, so each order appears at most once in the
		// selection.
		if (order != null && order instanceof MarketOrder && this.selectedOrders != null && !this.selectedOrders.contains(order)) {
			success = this.selectedOrders.add(order);
		}
		return success;
	}

	/**
	 * Removes an order from the collection containing orders to be processed for
	 * upload.
	 * 
	 * @param order the order
	 * @return if the order was successfully removed
	 */
	public boolean removeSelectedOrder(MarketOrder order) {
		boolean success = false;
		if (order != null && order instanceof MarketOrder && this.selectedOrders != null && this.selectedOrders.contains(order)) {
			success = this.selectedOrders.remove(order);
		}
		return success;
	}

	/**
	 * Tests whether or not the specified order has already been selected for upload.
	 * 
	 * @param order the order
	 * @return true if order is already in the queue
	 */
	public boolean isOrderSelected(MarketOrder order) {
		boolean selected = false;
		if (order != null && order instanceof MarketOrder && this.selectedOrders != null && this.selectedOrders.contains(order)) {
			selected = true;
		}
		return selected;
	}

	/**
	 * Tests whether or not the user has any selected orders.
	 * 
	 * @return true if there are selected orders
	 */
	public boolean hasSelectedOrders() {
		boolean hasSelections = false;
		if (this.selectedOrders != null) {
			hasSelections = (this.selectedOrders.size() > 0);
		}
		return hasSelections;
	}

	/**
	 * Handles the automatic and manual detection of orders from any available Lab
	 * Accounts.
	 * 
	 * @param upload the upload
	 * @param olderThanFive the older than five
	 * @throws TorbeRelException the lab prints exception
	 */
	public void processOrders(boolean upload, boolean olderThanFive) throws TorbeRelException {
		// A failed account load is printed and processing carries on with whatever accounts and
		// counts were loaded before.
		try {
			this.loadLabAccounts();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Each phase is followed by an isActive check. The TorbeRelException thrown here is what
		// the worker threads treat as a shutdown signal.
		if (!isActive()) {
			throw new TorbeRelException("Forcefully Exiting Storefront Storefront Order Automation...");
		}

		// Sync the Order Tree Model's Orders
		this.orderProcessor.syncOrders(upload, olderThanFive);

		if (!isActive()) {
			throw new TorbeRelException("Forcefully Exiting Storefront Storefront Order Automation...");
		}

		ArrayList processes = new ArrayList();
		ArrayList uploads = new ArrayList();
		boolean isAutoUploadEnabled = Boolean.valueOf(OrderManagementPrefs.getGlobalPref("is-auto-upload-enabled")).booleanValue();
		Iterator values = this.orderProcessor.getOrdersByKey().values().iterator();
		MarketOrder order = null;

		while (values.hasNext()) {
			order = (MarketOrder) values.next();
			if (!order.isUploaded() && !order.isCleared()) {
				if (order.isValid()) {
					if (isAutoUploadEnabled && order.isUploadPending()) {
						// State 4 marks an order queued for upload. buildSelectedOrders sets it
						// again, and uploadAll moves it to 5, which is the only state uploadOrder
						// acts on.
						order.setState(4);
						uploads.add(order);
					}
					/*
					 * Handle previously processed orders with connection issues
					 */
					else if (isAutoUploadEnabled && order.isImported() && order.isFlagSet("Internet Connection Could Not be Established")) {
						if (!order.isRetryLimitReached()) {
							order.incrementRetryCount();
							order.setState(4);
							uploads.add(order);
						} else {
							order.refresh();
						}
					}
					// Needs Processing
					else if (order.isReadyForProcessing() && !order.isImported()) {
						processes.add(order);
					} else {
						order.refresh();
					}
				} else {
					order.refresh();
				}
			}
		}

		if (!isActive()) {
			throw new TorbeRelException("Forcefully Exiting Storefront Storefront Order Automation...");
		}

		if (processes != null && processes.size() > 0) {
			for (int x = 0; x < processes.size(); x++) {
				order = (MarketOrder) processes.get(x);
				if (this.processOrder(order)) {
					if (isAutoUploadEnabled) {
						// After a successful processOrder, only orders whose items are still null
						// are queued for upload here.
						if (order.getDocument() == null && !order.hasWarnings()) {
							if (!order.isRetryLimitReached()) {
								order.setState(4);
								uploads.add(order);
							} else {
								order.refresh();
							}
						}
					} else {
						this.refreshWindow();
					}
				}
			}
		}

		if (!isActive()) {
			throw new TorbeRelException("Forcefully Exiting Storefront Storefront Order Automation...");
		}

		if (uploads != null && uploads.size() > 0) {
			for (int x = 0; x < uploads.size(); x++) {
				this.addSelectedOrder((MarketOrder) uploads.get(x));
			}
			this.refreshWindow();
			UploadSelectedItemHandler handler = new UploadSelectedItemHandler();
			handler.start();
		}
	}

	/**
	 * Loads the lab accounts associated with the current photographer.
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws NumberFormatException the number format exception
	 * @throws UnknownHostException the unknown host exception
	 * @throws TorbeRelException the lab prints exception
	 */
	public void loadLabAccounts() throws IOException, NumberFormatException, UnknownHostException, TorbeRelException {

		if (!isActive()) {
			throw new TorbeRelException("Forcefully Exiting Storefront Storefront Order Automation...");
		}

		if (this.labAccounts == null) {
			this.labAccounts = new HashMap();
		}
		String labID;
		StringTokenizer tokenizer;
		int count = 0;
		List result = WebAlbumConfig.getLabOrderCounts(this.settings.getLabId(), Registration.getPhotographerId());
		// The first element must be "accept"; each later element is "labId=count". For ["accept",
		// "x=3", "y=4"] the upload count becomes 7. Entries with an empty id or count are skipped.
		if ("accept".equals(result.get(0))) {
			for (int x = 1; x < result.size(); x++) {
				LabInfo laber = new LabInfo();
				tokenizer = new StringTokenizer((String) result.get(x), "=");
				// Get the LabID
				labID = tokenizer.nextToken();
				if (labID == null || "".equals(labID)) {
					continue;
				}
				laber.labId = labID;
				// Get the LabAccount Count
				String orderCount = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "";
				if (orderCount == null || "".equals(orderCount)) {
					continue;
				} else {
					laber.count = orderCount;
				}

				List accountResult = LabLookup.lookupLabAccount(labID);
				if ("accept".equals(accountResult.get(0))) {
					String labAccount = (String) accountResult.get(1);
					if (labAccount != null && !"".equals(labAccount)) {
						// Accounts are keyed by the value from LabLookup and hold the count
						// string. The map is never cleared, so accounts from earlier calls remain.
						if (this.labAccounts.containsKey(labAccount)) {
							this.labAccounts.remove(labAccount);
						}
						laber.key = labAccount;
						this.labAccounts.put(labAccount, orderCount);
					}
				}
				// A count that is not an integer throws NumberFormatException here, which ends the
				// loop before setUploadCount, so the previous upload count stays.
				count += Integer.valueOf(orderCount).intValue();
			}
			this.setUploadCount(count);
		}
	}

	/**
	 * Processes the specified order and returns whether or not it was successful.
	 * 
	 * @param order the order
	 * @return true if successfully processed
	 * @throws TorbeRelException the lab prints exception
	 */
	public boolean processOrder(MarketOrder order) throws TorbeRelException {
		boolean success = false;
		// Only orders in state 2 are processed. Moving to 3 at once keeps a later pass from
		// processing the same order twice. Every failure path below refreshes the order and
		// returns false.
		if (order.getState() == 2) {
			order.setState(3);
			WebAlbumOrder item = null;
			if (order.getProject() == null || order.getProject().getImageProject() == null) {
				try {
					order.registerActiveOrder();
				}

				catch (Exception ignore) {
					order.refresh();
					return false;
				}
			}

			if (order.getProject() == null || order.getProject().getImageProject() == null) {
				order.setError("Project Not Found", true);
				order.refresh();
				return false;
			}

			// Get All Other Products and Add to Validated Order List:
			try {
				item = new WebAlbumOrder(order.getOrderNumber(), order.getNotes(), order.getProject());
				if (item.buildOrder(order) == null || order.isFlagSet("No Standard Products Ordered") || order.isFlagSet("No Products were Found for This Order")) {
					order.refresh();
					return false;
				}
			}

			catch (OrderErrors.OrderIncomplete ne) {
				order.setError(ne.detail, true);
				order.refresh();
				return false;
			}

			// Attempt to Apply the Product Lookups
			try {
				item.refreshOrder();
				if (item == null) {
					order.refresh();
					return false;
				}
			}
			catch (OrderErrors.OrderIncomplete ne) {
				order.setError(ne.detail, true);
				order.refresh();
				return false;
			}

			try {
				// Mark order as 'Processed' online
				WebAlbumConfig.markOrderProcessed(order.getOrderNumber());
				order.setImported(true);
				this.incrementOther();
				this.refreshWindow();
				success = true;
			}

			catch (Exception e) {
				order.setError("Problem Setting the Order to 'Processed' Online", true);
				order.refresh();
				return false;
			}

			// Add the order to the order activity
			if (!this.studio.getCurrentLab().getListener().addOrder(order, order.getSettings().getDataDir())) {
				order.setError("Problem Adding the Order to the Order Activity", true);
				order.refresh();
				return false;
			}
		}
		return success;
	}

	/**
	 * Takes an order and its written file, and starts the task that imports it.
	 * 
	 * @param order the order
	 * @param file the file
	 * @param settings the settings
	 */
	public void importOrder(MarketOrder order, File file, OrderSettings settings) {
		// The import error is cleared (false) before the task starts. The upload listeners then
		// report the result through UploadCompleteLogger.
		order.setError("Problem Importing Order into LP Digital Studio", false);
		if (order.getSettings().isLabIdFive()) {
			MillersUploadTask task = new MillersUploadTask(this.imageMain, this.console, file, (MillersOrderSettings) settings, order);
			task.addUploadListener(this);
			task.start();
		} else {
			OrderUploadTask task = new OrderUploadTask(this.imageMain, this.console, file, order);
			task.addUploadListener(this);
			task.start();
		}
	}

	/**
	 * Gets the active window.
	 * 
	 * @return the active window
	 */
	public Window getActiveWindow() {
		Window window = null;
		if (this.console != null && this.console.isShowing()) {
			window = this.console;
		} else if (this.automationWindow != null && this.automationWindow.isShowing()) {
			window = this.automationWindow;
		}
		return window;
	}

	/**
	 * Forces an update of the window's enabled component states.
	 * 
	 * @throws TorbeRelException the lab prints exception
	 */
	public void refreshWindow() throws TorbeRelException {
		if (!isActive()) {
			throw new TorbeRelException("Forcefully Exiting Storefront Storefront Order Automation...");
		}

		Window window = null;
		if ((window = this.getActiveWindow()) != null) {
			// Dialogs are reinitialized as StandardDialog and any other window is shown as
			// BaseFrame.
			if (window instanceof JDialog) {
				((StandardDialog) window).reinitialize();
			} else {
				((BaseFrame) window).showWindow();
			}

		}
	}

	/**
	 * UploadListener on upload result.
	 * 
	 * @param success the success
	 * @param order the order
	 */
	// OrderUploadTask.UploadListener Event Handlers
	public void onUploadResult(boolean success, MarketOrder order) {
		UploadCompleteLogger logger = new OrderManagement.UploadCompleteLogger(success, order);
		logger.start();
	}

	/**
	 * UploadListener on upload finished.
	 * 
	 * @param success the success
	 * @param order the order
	 */
	public void onUploadFinished(boolean success, MarketOrder order) {
		UploadCompleteLogger logger = new OrderManagement.UploadCompleteLogger(success, order);
		logger.start();
	}


	/********************************************************************************************************************
	 * external inner class OMSemaphore
	 *******************************************************************************************************************/
	/**
	 * Delegates class for implementing a semaphore to ensure order processing is
	 * clean and threadsafe.
	 */
	public static class OMSemaphore {

		/**
		 * Available is a Semaphore Flag.
		 */
		private boolean available = true;

		/**
		 * <p>
		 * Marks order management as no longer running and notifies all waiting
		 * threads that shutdown is imminent.
		 */
		public synchronized void halt() {
			// This clears the class-wide running flag shared by every OrderManagement instance,
			// then wakes all threads blocked in acquire or release so they can see it.
			running = false;
			notifyAll();
		}

		/**
		 * Acquires or waits for a semaphore lock. If both the semaphore is both not
		 * available and the running flag is set to true, this thread waits. Otherwise,
		 * it locks so that no other threads attempt to instantiate concurrent access.
		 * 
		 * @throws InterruptedException the interrupted exception
		 * @throws TorbeRelException the lab prints exception
		 */
		public synchronized void acquire() throws InterruptedException, TorbeRelException {

			// A waiting thread wakes on notify from release or on notifyAll from halt. Once
			// running is false this loop no longer blocks, so after halt any caller takes the flag
			// at once and no longer waits for exclusive access.
			while (!this.available && running) {
				this.wait();
			}
			this.available = false;
			this.notify();
		}

		/**
		 * Releases or waits for a semaphore lock release. If both the semaphore is both
		 * available and the running flag is set to true, this thread waits. Otherwise,
		 * it marks the semaphore as available again.
		 * 
		 * @throws InterruptedException the interrupted exception
		 * @throws TorbeRelException the lab prints exception
		 */
		public synchronized void release() throws InterruptedException, TorbeRelException {

			// This waits for a matching acquire before marking the flag free again. Once running
			// is false it stops waiting, so a release during shutdown always returns.
			while (this.available && running) {
				this.wait();
			}
			this.available = true;
			this.notify();
		}
	}

	/********************************************************************************************************************
	 * internal inner class AutoUploadHandler implements
	 * OrderCreator.OrderFileListener
	 *******************************************************************************************************************/
	/**
	 * Handles the Automatic Upload Processing of a List of Orders.
	 */
	class AutoUploadHandler implements OrderCreator.OrderFileListener {

		/**
		 * Reference to Orders to Handle Uploading of
		 */
		List orders;

		/**
		 * Auto Retry Flag for Upload Logic
		 */
		boolean autoRetry;

		/**
		 * Reference to OrdersBySettings List
		 */
		Map ordersBySettings = null;

		/**
		 * Default Constructor with field initialization
		 */
		AutoUploadHandler(List orders, boolean autoRetry) {
			this.ordersBySettings = null;

			this.orders = orders;
			this.autoRetry = autoRetry;
			this.ordersBySettings = new HashMap();
		}

		public void uploadAll() {
			if (!isActive()) {
				return;
			}
			for (Object item : this.orders) {
				MarketOrder order = (MarketOrder) item;
				try {
					order.setState(5);
					refreshWindow();
					this.uploadOrder(order);
				}

				catch (TorbeRelException ex) {
					order.setError("Problem Importing Order into LP Digital Studio", true);
					order.refresh();
					return;
				}
			}
		}

		private void uploadOrder(MarketOrder order) throws TorbeRelException {
			if (order != null && order.getState() == 5) {
				OrderCreator creator = null;
				Map orderSettingsInfo = new HashMap();

				// Prepare Order Settings for the Creator Task
				if (!"".equals(labConfig.getAccountNumber())) {
					orderSettingsInfo.put("Account Number", labConfig.getAccountNumber());
				}
				if (!"".equals(labConfig.getAccountPassword())) {
					orderSettingsInfo.put("lab-account-password", labConfig.getAccountPassword());
				}
				if (!"".equals(labConfig.getContactEmail())) {
					orderSettingsInfo.put("Email Address", labConfig.getContactEmail());
				}
				if (!"".equals(AppSettings.getStudioContactName())) {
					orderSettingsInfo.put("Studio Contact Name", AppSettings.getStudioContactName());
				}
				if (!"".equals(AppSettings.getPhoneNumber())) {
					orderSettingsInfo.put("Phone number", AppSettings.getPhoneNumber());
				}
				if (!"".equals(labConfig.getStudioName())) {
					orderSettingsInfo.put("Studio Name", labConfig.getStudioName());
				}
				orderSettingsInfo.put("upload", String.valueOf(true));

				// The Millers settings type is chosen on the same isLabIdFive test that
				// importOrder uses to cast settings for MillersUploadTask, so both tests must stay
				// the same.
				OrderSettings settings = (order.getSettings().isLabIdFive() ? new MillersOrderSettings(orderSettingsInfo) : new OrderSettings(orderSettingsInfo));

				if (Boolean.valueOf(OrderManagementPrefs.getGlobalPref("is-drop-shipping-enabled")).booleanValue() && order.getSettings().isDropShip()) {
					settings.setEnabled(true);
					settings.setSubtitle(order.getShipTo().getAddress());
					settings.setNote(order.getShipTo().getCity());
					settings.setTitle(order.getShipTo().getFullName());
					settings.setLabel(order.getShipTo().getState());
					settings.setCaption(order.getShipTo().getZip());
				} else {
					settings.setEnabled(false);
				}

				if (order.getSettings().isLabIdFive()) {
					settings.getProperties().put("Order ID", "");
				} else {
					settings.getProperties().put("Order ID", order.getOrderNumber());
				}
				// The items list is built before the last shutdown check, so a shutdown during
				// this build still stops before the creator runs.
				settings.setEntries(new OrderEvents(imageMain, console, order.getDocument()).getSelectedServices());

				if (!isActive()) {
					throw new TorbeRelException("Forcefully Exiting Storefront Storefront Order Automation...");
				}

				if (order.getSettings().isLabIdFive()) {
					creator = new MillersOrderCreator(ImageMain.instance, true, (MillersOrderSettings) settings, console);
				} else {
					creator = new OrderCreator(ImageMain.instance, order.getProject().getImageProject(), true, settings, console, order.getDocument(), false);
				}

				if (!isActive()) {
					MarketOrder current = order;
					current.refresh();
					throw new TorbeRelException("Forcefully Exiting Storefront Storefront Order Automation...");
				}

				OrderCreator task = creator;
				task.addOrderFileListener(this);
				this.ordersBySettings.put(settings, order);
				// run() is called directly, so the creator works on the calling thread, which
				// still holds the semaphore. The settings-to-order entry is put just before this
				// so the file and status listeners can find the order.
				task.run();
			}
		}

		/**
		 * Handles a failed order creation by recording the matching error on the
		 * order.
		 * 
		 * @param status the status
		 * @param settings the settings
		 */
		public void orderStatusChanged(int status, OrderSettings settings) {
			MarketOrder order = null;
			System.err.println("UPLOAD FAILED1: " + status + " " + this.ordersBySettings.get(settings));
			if (this.ordersBySettings.containsKey(settings)) {
				System.err.println("UPLOAD FAILED2: " + status + " " + this.ordersBySettings.get(settings));
				order = (MarketOrder) this.ordersBySettings.get(settings);
			}

			if (order != null) {
				// processOrders looks for the status 1 error text by exact string to decide on a
				// retry, so the wording here must stay identical. Status values not listed still
				// refresh the order, but no error is set.
				if (1 == status) {
					order.incrementRetryCount();
					order.setError("Internet Connection Could Not be Established", true);
				} else if (3 == status) {
					order.setError("Missing High Resolution Images", true);
				} else if (2 == status) {
					order.setError("Problem Importing Order into LP Digital Studio", true);
				} else if (4 == status) {
					order.setError("Corrupt Images were Found in this Order", true);
				} else if (5 == status) {
					order.setError("Original Image Size has Changed", true);
				} else if (6 == status) {
					order.setError("There was an Error Adding Credit Card Info to the Order", true);
				} else if (7 == status) {
					order.setError("Could not Connect to Your Lab", true);
				}
				order.refresh();
			}
			try {
				refreshWindow();
			}
			catch (TorbeRelException ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Handles the event where an Order file has been created.
		 * 
		 * @param files the files
		 * @param settings the settings
		 */
		public void orderFileCreated(File files, OrderSettings settings) {
			MarketOrder order = null;
			if (this.ordersBySettings.containsKey(settings)) {
				order = (MarketOrder) this.ordersBySettings.get(settings);
			}

			if (order != null) {
				importOrder(order, files, settings);
			}
			// The entry is removed even when no order matched. orderStatusChanged never removes
			// its entry, so a failed order's settings stay in the map for the life of this
			// handler.
			this.ordersBySettings.remove(settings);
		}

	}

	/********************************************************************************************************************
	 * internal inner class LabInfo
	 *******************************************************************************************************************/
	/**
	 * The Class LabInfo represents the Data Necessary to Exchange for Processing
	 * Orders from Storefront Orders
	 */
	class LabInfo {
		
		/** LAB ID  */
		public String labId;
		
		/** KEY  */
		public String key;
		
		/** COUNT  */
		public String count;

		/**
		 * Default Constructor with Field Initialization
		 */
		LabInfo() {
			this.labId = "";
			this.key = "";
			this.count = "";
		}
	}

	/********************************************************************************************************************
	 * internal inner class ManualUpdateHandler extends Thread
	 *******************************************************************************************************************/
	/**
	 * Executes a Task Thread for Manually Updating of Orders While Automatic
	 * Processing Continues to Take Place.
	 */
	class ManualUpdateHandler extends Thread {

		/**
		 * Default Constructor with field initialization.
		 */
		ManualUpdateHandler() {
			super("OM Manual Updater");

			this.setDaemon(true);
			this.setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			// One manual pass runs only if processing is already running. It uses the same
			// semaphore as the automatic updater, so the two passes never overlap while running is
			// set.
			if (running) {
				try {
					try {
						semaphore.acquire();
						processOrders(true, true);
						refreshWindow();
					}
					// Ensure Semaphore's State is Released
					finally {
						semaphore.release();
					}
				}
				// Exception Suggests That Shutdown is in Process,
				// Quit Silently
				catch (TorbeRelException e) {
					running = false;
					return;
				}
				// Interrupted Exception Suggests That Shutdown is in Process,
				// Quit Silently
				catch (InterruptedException e) {
					running = false;
					return;
				}
			}
		}
	}

	/********************************************************************************************************************
	 * internal inner class OrderManagementProcessHandler extends Thread
	 *******************************************************************************************************************/
	/**
	 * An automated Thread for refreshing the Order Processor.
	 */
	class OrderManagementProcessHandler extends Thread {

		/**
		 * The sleeping Flag to denote the state of the Thread
		 */
		private boolean sleeping;

		/**
		 * Starting time under which the Order Processor was launched
		 **/
		long startedAt;

		/**
		 * Default Constructor to Establish Initial Fields
		 */
		OrderManagementProcessHandler() {
			super("OM Auto Updater");
			this.sleeping = false;
			this.startedAt = 0;

			this.setDaemon(true);
			this.setPriority(Thread.MIN_PRIORITY);
			this.startedAt = System.currentTimeMillis();
		}

		/**
		 * Denotes whether or not the relevant Thread is sleeping.
		 * 
		 * @return true if the thread is sleeping
		 */
		public synchronized boolean isSleeping() {
			return this.sleeping;
		}

		@Override
		public void run() {
			while (running) {
				try {
					try {
						semaphore.acquire();
						processOrders(true, false);
					}

					// Ensure Semaphore's State is Released
					finally {
						semaphore.release();
					}
				}

				// Exception Suggests That Shutdown is in Process,
				// Quit Silently
				catch (TorbeRelException e) {
					// Any TorbeRelException in the current handler clears the running flag, which
					// also stops every other worker at its next check.
					synchronized (OrderManagement.this) {
						if (processHandler == this) {
							running = false;
						}
					}
					return;
				}

				// Interrupted Exception Suggests That Shutdown is in Process,
				// Quit Silently
				catch (InterruptedException e) {
					running = false;
					return;
				}

				// Sleep...thus surrendering execution
				try {
					this.sleeping = true;
					// The process handler pauses 30000 ms, 30 seconds, between passes.
					// stopProcessing interrupts it only while it sleeps; otherwise it ends at the
					// next running check or isActive failure.
					Thread.sleep(30000L);
					this.sleeping = false;
				}

				// Interrupted while asleep: stop the thread
				catch (InterruptedException ignore) {
					return;
				}
			}
		}
	}

	/********************************************************************************************************************
	 * internal inner class UploadCompleteLogger extends Thread
	 *******************************************************************************************************************/
	/**
	 * Executes a Task Thread when an order upload has finished for the purposes of
	 * logging its result.
	 */
	class UploadCompleteLogger extends Thread {

		/**
		 * Success Flag to help with Task Flow.
		 */
		private boolean success;

		/**
		 * Reference to the relevant order object.
		 */
		private MarketOrder order;

		/**
		 * Default Constructor with field initialization.
		 * 
		 * @param success the success
		 * @param order the order
		 */
		UploadCompleteLogger(boolean success, MarketOrder order) {
			super("OM Update Logger");

			this.success = success;
			this.order = order;

			this.setDaemon(true);
			this.setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			if (running) {
				try {
					try {
						semaphore.acquire();
						// Logging takes the semaphore so it does not overlap a processing or
						// upload pass.
						this.logUploadResult();
					}

					// Ensure Semaphore's State is Released
					finally {
						semaphore.release();
					}
				}

				// Exception Suggests That Shutdown is in Process,
				// Quit Silently
				catch (TorbeRelException e) {
					running = false;
					return;
				}

				// Interrupted Exception Suggests That Shutdown is in Process,
				// Quit Silently
				catch (InterruptedException e) {
					running = false;
					return;
				}
			}
		}

		/**
		 * Logs the Status of the Order.
		 */
		private void logUploadResult() {
			if (this.success) {
				try {
					// A successful upload clears the connection error so processOrders no longer
					// treats the order as a retry.
					this.order.setError("Internet Connection Could Not be Established", false);
					this.order.setUploaded(true);
					if (!this.order.getSettings().getListener().saveLedger(this.order.getSettings().getDataDir())) {
						this.order.setError("Problem Adding the Order to the Order Activity", true);
					}
					refreshWindow();
					incrementUploadFailCount(getUploadFailCount() + 1);
					this.order.refresh();
				}
				catch (TorbeRelException ex) {
					ex.printStackTrace();
				}
			} else {
				System.err.println("\t\t######################### UPLOAD FAILED <<<<<<<<<<<<<<<<  " + this.order);
				try {
					this.order.refresh();
					this.order.getStorefront().refreshWindow();
				}
				catch (TorbeRelException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/********************************************************************************************************************
	 * internal inner class UploadSelectedItemHandler extends Thread
	 *******************************************************************************************************************/
	/**
	 * Executes a Task Thread for Uploading the Selected Orders.
	 */
	class UploadSelectedItemHandler extends Thread {

		/**
		 * Default Constructor with field initialization.
		 */
		UploadSelectedItemHandler() {
			super("OM Order Builder");

			this.setDaemon(true);
			this.setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			if (running) {
				try {
					try {
						semaphore.acquire();
						this.buildSelectedOrders();
					}

					// Ensure Semaphore's State is Released
					finally {
						semaphore.release();
					}
				}

				// Exception Suggests That Shutdown is in Process,
				// Quit Silently
				catch (TorbeRelException e) {
					running = false;
					return;
				}

				// Interrupted Exception Suggests That Shutdown is in Process,
				// Quit Silently
				catch (InterruptedException e) {
					running = false;
					return;
				}
			}
		}

		/**
		 * Prepares the Selected Orders and Uploads Them.
		 */
		private void buildSelectedOrders() {
			try {
				MarketOrder order = null;
				MarketOrder[] sorderNames = new MarketOrder[selectedOrders.size()];
				Object[] orders = selectedOrders.toArray();
				// The selection is copied and cleared first, so orders selected while this batch
				// uploads start a new batch.
				selectedOrders.clear();
				ArrayList holding = new ArrayList();
				for (int x = 0; x < orders.length; x++) {
					order = (MarketOrder) orders[x];
					// Orders that are not yet processed are dropped from the batch and refreshed.
					// Processed orders with no items load them first and are dropped if loading
					// fails.
					if (order.isImported()) {
						if (order.getDocument() == null) {
							order.setState(3);
							if (order.loadDocument()) {
								holding.add(order);
							}
						} else {
							holding.add(order);
						}
					} else {
						order.refresh();
					}
				}

				if (holding != null && holding.size() > 0) {
					for (Iterator iterator = holding.iterator(); iterator.hasNext();) {
						order = (MarketOrder) iterator.next();
						order.setState(4);
					}

					try {
						refreshWindow();
					}
					catch (TorbeRelException e) {
						return;
					}

					new OrderManagement.AutoUploadHandler(holding, true).uploadAll();
				}
			}

			catch (TorbeRelException e) {
				e.printStackTrace();
			}
		}
	}

	/**   Getter/Setter for Default Value */
	public static synchronized boolean isRunning() {
		return running;
	}

	/**   Getter/Setter for Default Value */
	public OMSemaphore getSemaphore() {
		return this.semaphore;
	}

	/**
	 * Convenience Method for Starting the Order Management Process Thread
	 */
	public synchronized void startProcessing() {
		// running must be set before the handler starts, because its loop exits as soon as it
		// reads false. Only one process handler is created until stopProcessing clears it.
		running = true;
		if (this.processHandler == null) {
			this.processHandler = new OrderManagementProcessHandler();
			this.processHandler.start();
		}
	}

	/**
	 * Uploads Orders that have been Selected Manually by the User.
	 */
	public synchronized void uploadSelected() {
		// An empty selection shows a warning instead of starting a thread, and that warning
		// requires the console.
		if (this.selectedOrders != null && !this.selectedOrders.isEmpty()) {
			UploadSelectedItemHandler handler = new UploadSelectedItemHandler();
			handler.start();
		} else {
			this.confirmWarning("Please select at least one order to upload!", "No Orders Selected");
		}
	}

	/**
	 * Manually Updates the Order Processing Queue and the GUI.
	 */
	public synchronized void manualUpdate() {
		ManualUpdateHandler handler = new ManualUpdateHandler();
		handler.start();
	}

	/**
	 * Convenience Method for Stopping the Main Processing Thread and Setting the
	 * OrderManagement Running State Variable to False.
	 * 
	 * @return the result of the Process Stop operation
	 */
	public synchronized boolean stopProcessing() {
		boolean stopped = false;

		this.semaphore.halt();
		if (this.processHandler != null) {
			if (this.processHandler.isSleeping()) {
				this.processHandler.interrupt();
			}
			// The reference is dropped whether or not the thread has ended, so startProcessing can
			// create a new handler while an old pass still finishes.
			processHandler = null;
		}
		if (this.processHandler == null) {
			stopped = true;
		}

		return stopped;
	}

	/**
	 * Convenience Method for View and Sub-View Instances to Ensure that the
	 * OrderManagement process is Still Active.
	 * 
	 * @return true, if is active
	 */
	public static boolean isActive() {
		// This reads the class-wide flag, so it answers for every instance at once.
		return isRunning();
	}

	/**
	 * Convenience Method for View and Sub-View Instances to Ensure that the
	 * OrderManagement process is Still Alive.
	 * 
	 * @return true, if order management thread is still running
	 */
	public boolean isProcessAlive() {
		boolean alive = false;

		// False when no handler exists, including right after stopProcessing.
		if (this.processHandler != null) {
			alive = this.processHandler.isAlive();
		}

		return alive;
	}

	/**
	 * Shuts Down all Threads and Tools.
	 */
	public void shutdown() {
		this.stopProcessing();
		// Swing windows must be closed on the event dispatch thread. invokeAndWait cannot be
		// called from that thread, hence the two branches.
		if (SwingUtilities.isEventDispatchThread()) {
			if (this.automationWindow != null) {
				// Shutdown is called from the event dispatch thread here, so the windows are
				// closed directly.
				this.closeAutomationWindow();
			}
			if (this.console != null) {
				this.closeConsoleWindow();
			}
		} else {
			Runnable closeOut = new Runnable() {

				public void run() {
					if (OrderManagement.this.automationWindow != null) {
						OrderManagement.this.closeAutomationWindow();
					}
					if (OrderManagement.this.console != null) {
						OrderManagement.this.closeConsoleWindow();
					}
				}
			};
			try {
				// This blocks until the windows are closed. Interruption or an exception thrown
				// while closing is ignored, and shutdown returns anyway.
				SwingUtilities.invokeAndWait(closeOut);
			}

			catch (InterruptedException ignore) {

			}

			catch (InvocationTargetException ignore) {

			}

			System.err.println("RETURNING FROM SHUTDOWN THREADS...........");
		}
	}

	/**
	 * Hide console.
	 */
	public void hideConsole() {
		if (this.console != null) {
			this.console.getOrderPane().stopEditing();
		}
	}

}

package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.browser.WebAlbumBrowserPanel;
import com.torberel.ui.WaitDialog;
import com.torberel.utils.AppSettings;
import com.torberel.utils.ConnectionChecker;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.IconLoader;
import com.torberel.utils.account.AccountDialog;
import layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Used to launch browser and to show information about creating 
 * storefronts or album hosts
 */

public class StorefrontHelpPanel extends JPanel implements Runnable, ActionListener {

	/**
	 * ImageMain reference
	 */

	private ImageMain imageMain = null;

	/**
	 * Panel that will be displayed if there is already a 
	 * Web Album Browser
	 */

	private WebAlbumBrowserPanel browserPanel = null;

	/**
	 * Reference to the last created instance of this panel
	 */

	public static StorefrontHelpPanel instance = null;

	/**
	 * Album design hosting panel
	 */

	private AlbumDesignHosting serverConnection = null;

	/**
	 * Photographer id of the logged in account
	 */

	private String accountName = null;

	/**
	 * Username of the logged in account
	 */

	private String accountEmail = null;

	/**
	 * Used to store information about how things work/features
	 */

	private JPanel infoPanel = null;

	/**
	 * Main panel that this panel will be added to
	 */

	private JPanel mainPanel = null;

	/**
	 * Scroll pane wrapping the home page
	 */

	private Component scrollPane = null;

	/**
	 * If true, don't refresh the panel when the session changes
	 */

	private boolean suppressRefresh = false;

	/**
	 * Used for navigating to storefront cover page
	 */

	static public final String WELCOME_PAGE = "browser_page_welcome_screen";

	/**
	 * Used for "view comments" link
	 */

	static public final String VIEW_COMMENTS_PAGE = "browser_page_view_comments";

	/**
	 * Page showing how storefronts work
	 */

	static public final String STOREFRONTS_HOW_PAGE = "browser_page_storefronts_howitworks";

	/**
	 * Page showing how album reviews work
	 */

	static public final String ALBUMREVIEWS_HOW_PAGE = "browser_page_albumreviews_howitworks";

	/**
	 * Goes to first time setup page
	 */

	public static final String FIRST_TIME_SETUP_PAGE = "browser_page_first_time_setup";

	/**
	 * Goes to pricing plan page
	 */

	public static final String CHANGE_PRICING_PAGE = "browser_page_change_pricing_plan";

	/**
	 * Goes to quick account setup information
	 */

	public static final String QUICK_ACCOUNT_SETUP_PAGE = "browser_page_quick_account_setup";

	/**
	 * Method used to retrieve pricing information
	 */

	public static final String PRICING_INFO_METHOD = "getStorefrontPricingInfoText";

	/**
	 * Used to keep track of the session id
	 */

	String sessionId = null;

	public StorefrontHelpPanel(ImageMain imageMain) {
		this.imageMain = imageMain;
		// instance is set before the page is built, so getInstance returns this panel from here
		// on. run() builds the home page right away.
		instance = this;

		// setup layout

		double[][] dSize = { { TableLayout.FILL }, { TableLayout.FILL } };
		// mainPanel is the single-cell container callers display; each view swaps its content.
		mainPanel = new JPanel(new TableLayout(dSize));

		run();
	}

	/**
	 * Show layout and do needed stuff
	 */

	public void run() {
		showHomePage();
	}

	/**
	 * Retrieve the main panel
	 */

	public JPanel getMainPanel() {
		return mainPanel;
	}

	/**
	 * Return the current web album browser panel, if any exist
	 */

	public WebAlbumBrowserPanel getBrowserPanel() {
		return browserPanel;
	}

	/**
	 * Show the home page for the storefront helper
	 */

	public void showHomePage() {

		buildHomePage(false);
		final Component homeInfo = infoPanel;

		// asynchronously determine whether to show special options to new
		// customers

		new Thread() {
			// The default page is already shown; the storefront count is fetched on a separate
			// thread so a slow server does not delay the first view.
			public void run() {
				try {
					String id = Registration.getPhotographerId();
					String storefronts = WebAlbumConfig.getStorefrontCount(id);
					// Only an account with a count of 0 gets the demo section; otherwise the
					// default page stays. Only IOException is caught, so a count that is not a
					// number ends this thread with the default page in place.
					if (Integer.valueOf(storefronts).intValue() == 0) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// only rebuild while the default home page is still the one shown
								if (infoPanel == homeInfo && homeInfo.getParent() == StorefrontHelpPanel.this) {
									buildHomePage(true);
								}
							}
						});
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Builds the basic home page with just the details about overall features,
	 * and if isNewCustomer is true, it will also show all the options to a new
	 * customer
	 */

	private void buildHomePage(boolean isNewCustomer) {

		// used to align all the labels/buttons

		double width = 0;

		// define layout

		int startRow = 0;
		double titlePanelHeight = 0;
		int xExtraSpace = 0;

		// New customers get a 140-pixel title row for the demo panel plus 10 pixels of spacing,
		// and the feature rows start 5 pixels down. Otherwise row 1 has zero height, hiding the
		// empty demo panel, and the features start 40 pixels down.
		if (isNewCustomer) {
			startRow = 5;
			titlePanelHeight = 140;
			xExtraSpace = 10;
		} else {
			startRow = 40;
		}

		// The fixed 650-pixel content column sits between two 0.5 fractions, so leftover width is
		// split evenly and the content stays centered.
		double[][] dSize = {
				{ 10, 0.5, 650, 0.5, 10 },
				{ 10, titlePanelHeight, xExtraSpace, 325, TableLayout.FILL, 10 } };
		this.setLayout(new TableLayout(dSize));
		String tag;

		// choose the tag used for headers

		if (AppSettings.compatibilityMode)
			tag = "strong";
		else
			tag = "b";

		// optional create a free storefront

		double[][] dDemoSize = { { 0.37, 80, 200, 80, 0.63 }, { 40, TableLayout.PREFERRED, 5, 35, 20, 2, 10 } };
		JPanel demoPanel = new JPanel(new TableLayout(dDemoSize));

		if (isNewCustomer) {

			JLabel freeDemoLabel = null;

			freeDemoLabel = new JLabel("<html><font size=5><" + tag + ">Demo your storefront in 30 seconds!</" + tag + ">", JLabel.CENTER);

			demoPanel.add(freeDemoLabel, "1,1,3,1");

			JButton freeDemoButton = new JButton("<html><font size=4><strong>FREE</strong> Storefront Demo");
			freeDemoButton.addActionListener(this);
			freeDemoButton.setActionCommand("buildstorefrontpreview");
			demoPanel.add(freeDemoButton, "2,3");

			demoPanel.add(new JSeparator(), "0,5,4,5");

		}

		// add demo panel

		this.removeAll();

		// removeAll runs before anything is added, so a rebuild replaces the previous page instead
		// of stacking on it.
		this.add(demoPanel, "2,1");

		// the panel displays the details about storefront/album review
		// services

		JPanel leftPanel;

		// define layout

		int dAlign = startRow;

		// startRow is the height of the first row, pushing all feature content down by that many
		// pixels.
		double[][] dTwoPanelsSize = { { TableLayout.PREFERRED, 130, 50, TableLayout.PREFERRED, 130 },
				{ dAlign, 35, 20, TableLayout.PREFERRED, 25, 22, 5, TableLayout.PREFERRED, 35, 22, 15, TableLayout.PREFERRED, 25, 22, 5, 22 } };
		leftPanel = new JPanel(new TableLayout(dTwoPanelsSize));

		// add storefront panel

		leftPanel.add(new JLabel("<html><font size=5><" + tag + ">Online Storefronts</" + tag + ">"), "0,1,1,1");
		leftPanel.add(new JLabel("<html><font size=4>Host your photos online for your<br>customers to view and purchase."), "0,3,1,3");

		// add create and review events panel

		leftPanel.add(new JLabel("<html><font size=4><" + tag + ">Create and Review Events</" + tag + ">"), "0,5,1,5");

		double[][] dParSize = { { TableLayout.PREFERRED }, { TableLayout.PREFERRED } };

		// add commence setup button

		JPanel commencePanel = new JPanel(new TableLayout(dParSize));

		JButton onlineStorefrontButton = new JButton("Online Account & Storefront");
		onlineStorefrontButton.addActionListener(this);
		onlineStorefrontButton.setActionCommand("onlineecommerce");

		if (onlineStorefrontButton.getPreferredSize().getWidth() > width) {
			width = onlineStorefrontButton.getPreferredSize().getWidth();
		}

		commencePanel.add(onlineStorefrontButton, "0,0");
		leftPanel.add(commencePanel, "0,7");

		// add help and pricing label

		double[][] detailsSize = { { 0.37, TableLayout.PREFERRED, 0.63 }, { 22 } };
		JPanel detailsPanel = new JPanel(new TableLayout(detailsSize));

		detailsPanel.add(new JLabel("<html><font size=4><" + tag + ">Online Help & Pricing Options</" + tag + ">"), "1,0");

		leftPanel.add(detailsPanel, "0,9,4,9");

		// add info button

		JPanel infoPanel = new JPanel(new TableLayout(dParSize));

		JButton infoButton = new JButton("Storefront Information");
		infoButton.addActionListener(this);
		infoButton.setActionCommand("howstorefrontswork");

		if (infoButton.getPreferredSize().getWidth() > width) {
			width = infoButton.getPreferredSize().getWidth();
		}

		infoPanel.add(infoButton, "0,0");
		leftPanel.add(infoPanel, "0,11");

		// add album panel

		leftPanel.add(new JLabel("<html><font size=5><" + tag + ">Online Album Review</" + tag + ">"), "3,1,4,1");
		leftPanel.add(new JLabel("<html><font size=4>Publish your matted and flush album designs<br>online for customer approval and feedback."), "3,3,4,3");

		// add album review and activation label

		leftPanel.add(new JLabel("<html><font size=4><" + tag + ">Album Review and Activation</" + tag + ">"), "3,5,4,5");

		// add create and commence album buttons

		JPanel commenceAlbumPanel = new JPanel(new TableLayout(dParSize));

		JButton albumReviewButton = new JButton("Album Review");
		albumReviewButton.addActionListener(this);
		albumReviewButton.setActionCommand("albumhosting");

		if (albumReviewButton.getPreferredSize().getWidth() > width) {
			width = albumReviewButton.getPreferredSize().getWidth();
		}

		commenceAlbumPanel.add(albumReviewButton, "0,0");
		leftPanel.add(commenceAlbumPanel, "3,7");

		// add info button

		JPanel infoPanel2 = new JPanel(new TableLayout(dParSize));

		JButton infoButton2 = new JButton("Album Review Information");
		infoButton2.addActionListener(this);
		infoButton2.setActionCommand("howalbumhostingworks");

		if (infoButton2.getPreferredSize().getWidth() > width) {
			width = infoButton2.getPreferredSize().getWidth();
		}

		infoPanel2.add(infoButton2, "0,0");
		leftPanel.add(infoPanel2, "3,11");

		// set all buttons to equal width

		onlineStorefrontButton.setPreferredSize(new Dimension((int) Math.ceil(width), (int) Math.ceil(onlineStorefrontButton.getPreferredSize().getHeight())));
		infoButton.setPreferredSize(new Dimension((int) Math.ceil(width), (int) Math.ceil(infoButton.getPreferredSize().getHeight())));
		albumReviewButton.setPreferredSize(new Dimension((int) Math.ceil(width), (int) Math.ceil(albumReviewButton.getPreferredSize().getHeight())));
		infoButton2.setPreferredSize(new Dimension((int) Math.ceil(width), (int) Math.ceil(infoButton2.getPreferredSize().getHeight())));

		// display panels
		this.infoPanel = leftPanel;
		this.add(leftPanel, "2,3");

		this.invalidate();
		this.validate();

		// A new scroll pane wraps this panel on each rebuild. Adding this panel to it removes it
		// from its previous parent, and mainPanel.removeAll drops the old scroll pane.
		scrollPane = new JScrollPane(this);
		mainPanel.removeAll();
		mainPanel.add(scrollPane, "0,0");
		mainPanel.invalidate();
		mainPanel.validate();
		this.repaint();

	}

	/**
	 * Show the overview page for album reviews
	 */

	private void showAlbumReviewOverview() {

		double[][] dSize = { { 10, 0.5, 600, 0.5, 10 },
				{ 10, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, 10 } };
		this.setLayout(new TableLayout(dSize));

		// center in an identical layout

		double[][] dCenterSize = { { 20, TableLayout.FILL, 20 }, { TableLayout.FILL, 20 } };
		JPanel centerPanel = new JPanel(new TableLayout(dCenterSize));
		centerPanel.setBorder(new LineBorder(Color.GRAY, 1));

		// add contents

		JEditorPane contentsPane = null;

		try {
			// JEditorPane loads the page from the URL while it is constructed, on the calling
			// thread. If that fails the label below is shown instead, and the Back buttons are
			// added either way.
			contentsPane = new JEditorPane(WebAlbumConfig.serverUrl + "website2/lpds_files/album_review_overview.html");
			contentsPane.setEditable(false);
			centerPanel.add(contentsPane, "1,0");

		} catch (IOException ex) {
			ex.printStackTrace();
			centerPanel
					.add(
							new JLabel(
									"<html><strong><font size=+1><br>There was a problem connecting to the Internet to load the Album Review Overview. <br><br>Please visit the Acme Imaging website www.acmeimaging.example, and click on \"Online Services\" to find out more about our Album Review service"),
							"1,0");
		}
		this.infoPanel = centerPanel;
		this.removeAll();
		double[][] navSize = { { 0, 85, TableLayout.FILL }, { 10, TableLayout.FILL, 10 } };
		JPanel topPanel = new JPanel(new TableLayout(navSize));
		// Both Back buttons return to the home page.
		JButton backButton = new JButton("<html><font size=4>&lt;&nbsp;Back");
		backButton.addActionListener(this);
		backButton.setActionCommand("backtomainpagefrombrowser");
		topPanel.add(backButton, "1,1");
		this.add(topPanel, "2,1");
		this.add(centerPanel, "2,2");
		JPanel bottomPanel = new JPanel(new TableLayout(navSize));
		JButton backButton2 = new JButton("<html><font size=4>&lt;&nbsp;Back");
		backButton2.addActionListener(this);
		backButton2.setActionCommand("backtomainpagefrombrowser");
		bottomPanel.add(backButton2, "1,1");
		this.add(bottomPanel, "2,3");

		this.invalidate();
		this.validate();

		mainPanel.removeAll();
		mainPanel.add(new JScrollPane(this), "0,0");
		mainPanel.invalidate();
		mainPanel.validate();
		this.repaint();
	}

	/**
	 * Show the overview page for storefronts
	 */

	private void showStorefrontOverview() {
		double[][] dSize = { { 10, 0.5, 600, 0.5, 10 },
				{ 10, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, 10 } };
		this.setLayout(new TableLayout(dSize));

		// center in an identical layout

		double[][] dCenterSize = { { 20, TableLayout.FILL, 20 }, { TableLayout.FILL, 20 } };
		JPanel centerPanel = new JPanel(new TableLayout(dCenterSize));
		centerPanel.setBorder(new LineBorder(Color.GRAY, 1));

		// add contents

		JEditorPane contentsPane = null;

		try {
			contentsPane = new JEditorPane(WebAlbumConfig.serverUrl + "website2/lpds_files/online_storefront_overview.html");
			contentsPane.setEditable(false);
			centerPanel.add(contentsPane, "1,0");

		} catch (IOException ex) {
			ex.printStackTrace();
			centerPanel
					.add(
							new JLabel(
									"<html><strong><font size=+1><br>There was a problem connecting to the Internet to load the Storefront Overview. <br><br>Please visit the Acme Imaging website www.acmeimaging.example, and click on \"Online Services\" to find out more about our Storefronts"),
							"1,0");
		}
		this.infoPanel = centerPanel;
		this.removeAll();
		double[][] navSize = { { 0, 85, TableLayout.FILL }, { 10, TableLayout.FILL, 10 } };
		JPanel topPanel = new JPanel(new TableLayout(navSize));
		JButton backButton = new JButton("<html><font size=4>&lt;&nbsp;Back");
		backButton.addActionListener(this);
		backButton.setActionCommand("backtomainpagefrombrowser");
		topPanel.add(backButton, "1,1");
		this.add(topPanel, "2,1");
		this.add(centerPanel, "2,2");
		JPanel bottomPanel = new JPanel(new TableLayout(navSize));
		JButton backButton2 = new JButton("<html><font size=4>&lt;&nbsp;Back");
		backButton2.addActionListener(this);
		backButton2.setActionCommand("backtomainpagefrombrowser");
		bottomPanel.add(backButton2, "1,1");
		this.add(bottomPanel, "2,3");

		this.invalidate();
		this.validate();

		mainPanel.removeAll();
		mainPanel.add(new JScrollPane(this), "0,0");
		mainPanel.invalidate();
		mainPanel.validate();
		this.repaint();

	}

	/**
	 * Used for when the storefront is brought up, but should not be refreshed
	 * if imageProject's session changes
	 * 
	 * @param suppressRefresh
	 */

	public void setSuppressRefresh(boolean suppressRefresh) {
		this.suppressRefresh = suppressRefresh;
	}

	/**
	 * Called when the project's session is changed
	 * 
	 * @param imageProject
	 */

	public void onSessionChanged(ImageProject imageProject) {
		if (suppressRefresh == false) {
			// Dropping the browser panel makes the next storefront view create a fresh one for the
			// new session. When suppressRefresh is true the current view, browser panel included,
			// is left as is.
			browserPanel = null;
			this.removeAll();
			showHomePage();
		}
	}

	/**
	 * Starts the process for setting up an online ecommerce account
	 */

	public void startOnlineSetup() {

		// invokeLater calls run() of this Thread on the event dispatch thread; the thread itself
		// is never started.
		SwingUtilities.invokeLater(new Thread(new Runnable() {
			public void run() {
				// launch wait dialog to test if connected to internet
				WaitDialog waitDialog = createWaitDialog();

				if (waitForInternet(waitDialog) == false) {
					return;
				}

				// wait for account setup

				if (verifyLoginOrPrompt(waitDialog, false) == false) {
					waitDialog.dispose();
					return;
				}

				double[][] dSize = { { 10, TableLayout.FILL, 10 }, { 10, TableLayout.FILL, 10 } };
				StorefrontHelpPanel.this.setLayout(new TableLayout(dSize));

				showStorefrontMainPage();

				try {
					Thread.sleep(500);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				waitDialog.dispose();
			}
		}));
	}

	/**
	 * Creates the waiting dialog that is displayed during album hosting,
	 * storefront launches, etc
	 */

	private WaitDialog createWaitDialog() {
		WaitDialog waitDialog = new WaitDialog(imageMain, "Please Wait..", "Testing Internet Connection...", IconLoader.loadIcon("hourglass.gif"), false);
		// Centers the wait dialog over the current info panel, which must already be on screen.
		waitDialog.setLocation(DialogUtils.getCenteredLocation(waitDialog.getSize(), getInfoPanelBounds()));
		waitDialog.setVisible(true);
		return waitDialog;
	}

	/**
	 * Starts the album hosting feedback process
	 */

	private void startAlbumHosting() {

		// Runs on a separate thread so the connection test and server setup do not block the
		// caller.
		new Thread(new Runnable() {
			public void run() {

				// launch wait dialog to test if connected to internet
				WaitDialog waitDialog = createWaitDialog();

				if (waitForInternet(waitDialog) == false) {
					return;
				}

				if (verifyLogin(waitDialog) == false) {
					waitDialog.dispose();
					return;
				}

				final double[][] dSize = { { 10, TableLayout.FILL, 10 }, { 10, TableLayout.FILL, 10 } };

				try {
					// serverConnection is kept for restoreInfoView, which puts it back when
					// leaving the album feedback page.
					serverConnection = new AlbumDesignHosting(imageMain, StorefrontHelpPanel.this);
				} catch (Exception ex) {
					// On failure the current view is left unchanged and only the warning is shown.
					waitDialog.dispose();
					DialogUtils
							.showMessage(
									imageMain,
									"<html>There was an error connecting to the Acme Imaging server. <p>Please wait a few minutes and try again. If <p>this problem persists please report it to Acme Imaging.",
									"Error Connecting", JOptionPane.WARNING_MESSAGE);
					ex.printStackTrace();
					return;
				}
				final AlbumDesignHosting hosting = serverConnection;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						StorefrontHelpPanel.this.setLayout(new TableLayout(dSize));
						StorefrontHelpPanel.this.removeAll();
						StorefrontHelpPanel.this.add(hosting, "1,1");

						StorefrontHelpPanel.this.invalidate();
						StorefrontHelpPanel.this.validate();
						StorefrontHelpPanel.this.repaint();
					}
				});

				try {
					// Keeps the wait dialog up for half a second after the new view is shown.
					Thread.sleep(500);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				waitDialog.dispose();

			}
		}).start();
	}

	/**
	 * Shows the album feedback page in the browser panel, with a button to go
	 * back to album design hosting
	 */

	public void showAlbumFeedback(String destination, ArrayList allowableDestinations) {

		// The first call creates the browser panel at the destination. Later calls reuse it and
		// only navigate, until a session change, logout or restoreInfoView clears it.
		if (browserPanel == null) {
			browserPanel = new WebAlbumBrowserPanel(this, destination, allowableDestinations);
		} else {
			browserPanel.navigate(destination, allowableDestinations);
		}

		this.removeAll();
		mainPanel.removeAll();
		int minimumSpace = 5;
		double[][] dSize = { { minimumSpace, TableLayout.PREFERRED, TableLayout.FILL, minimumSpace },
				{ minimumSpace, TableLayout.PREFERRED, 10, TableLayout.FILL, minimumSpace } };
		this.setLayout(new TableLayout(dSize));

		// add buttons to go back to storefront/browser panel

		JButton backToOnlineSetup = new JButton("<html><font size=4>&lt;&nbsp;Back to Album Design Hosting");
		backToOnlineSetup.addActionListener(this);
		backToOnlineSetup.setActionCommand("backtouserfeedbackwindow");
		this.add(backToOnlineSetup, "1,1");

		// add browser panel

		this.add(browserPanel, "1,3,2,3");

		this.invalidate();
		this.validate();
		mainPanel.add(this, "0,0");
		mainPanel.invalidate();
		mainPanel.validate();
		mainPanel.repaint();
		this.repaint();
	}

	/**
	 * Navigates the browser panel to the destination and shows the storefront
	 * main page
	 */

	public void showBrowserPage(String destination, ArrayList allowableDestinations) {

		if (browserPanel == null) {
			browserPanel = new WebAlbumBrowserPanel(this, destination, allowableDestinations);
		} else {
			browserPanel.navigate(destination, allowableDestinations);
		}

		showStorefrontMainPage();

	}

	/**
	 * Shows the browser, and buttons to return to the main page
	 */

	public void showStorefrontMainPage() {
		// In compatibility mode a new browser panel at WELCOME_PAGE always replaces the existing
		// one, including one just navigated by showBrowserPage. Otherwise an existing panel keeps
		// its current page.
		if (browserPanel == null || AppSettings.compatibilityMode) {
			browserPanel = new WebAlbumBrowserPanel(this, WELCOME_PAGE, null);
		}

		this.removeAll();
		mainPanel.removeAll();
		int minimumSpace = 5;
		double[][] dSize = { { minimumSpace, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, minimumSpace, TableLayout.PREFERRED, 10 },
				{ minimumSpace, TableLayout.PREFERRED, 10, TableLayout.FILL, minimumSpace } };
		this.setLayout(new TableLayout(dSize));

		// add buttons to go back to storefront/browser panel

		JButton backToOnlineSetup = new JButton("<html><font size=4>&lt;&nbsp;Return to Storefront Main Page");
		backToOnlineSetup.addActionListener(this);
		backToOnlineSetup.setActionCommand("backtomainpagefrombrowser");
		this.add(backToOnlineSetup, "1,1");
		this.add(new JLabel("<html>Currently logged in as: <b>" + WebAlbumPreferences.getUid()), "3,1");

		// add log out button

		JButton logOutButton = new JButton("Logout");
		logOutButton.addActionListener(this);
		logOutButton.setActionCommand("logout");

		this.add(logOutButton, "5,1");

		// add browser panel

		this.add(browserPanel, "1,3,5,3");

		this.invalidate();
		this.validate();
		// Unlike the home and overview pages, this view goes into mainPanel without a scroll pane,
		// and the browser panel fills the remaining height.
		mainPanel.add(this, "0,0");
		mainPanel.invalidate();
		mainPanel.validate();
		mainPanel.repaint();
		this.repaint();
	}

	/**
	 * Tests for internet connection while the dialog box is visible, asking
	 * the user to retry or cancel. Repeats until the internet connection is
	 * established or the user cancels.
	 */

	public boolean waitForInternet(JDialog dialogBox) {

		// this will be set to true if the user decides to cancel internet
		// testing

		boolean canceled = false;

		// test whether or not we are connected to internet first

		boolean isInternetAvailable = ConnectionChecker.isReachable(WebAlbumConfig.serverUrl);

		// The retry prompt repeats only while the host is unreachable and the dialog is still
		// visible. A dialog that is hidden on entry ends the loop at once, and true is returned.
		while (isInternetAvailable == false && dialogBox.isVisible() == true) {
			// not connected to internet

			String title = "Unable to Connect to the Internet";
			String internetMessage = "<html>Please make sure you are connected to the Internet and then<p>"
					+ "press \"OK\".<p>"
					+ "<p>If you feel that you have received this message in error please <p>check to see if your firewall is blocking the connection, then <p>restart the program."
					+ "<p><p>"
					+ "<b>Firewall Tips:</b> If you have a firewall or anti-virus software such <p>as McAfee, Norton, or Zone Alarm you should try completely <p>turning off your firewall to see if you can stop this message <p>from appearing."
					+ "<p><p>If you are running Windows XP, you should try disabling the XP  <p>firewall by going to Control Panel -> Network Connections -> <p>Properties -> Advanced, then uncheck the firewall button.";

			String options[] = { "Cancel", "OK" };

			int result = JOptionPane.showOptionDialog(dialogBox, internetMessage, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options,
					options[1]);

			// Index 0 is "Cancel" in options. Closing the prompt returns CLOSED_OPTION (-1), which
			// is treated like "OK" and tests the connection again. Cancel disposes the wait dialog,
			// and callers return at once on false.
			if (result == 0) {
				canceled = true;
				isInternetAvailable = true;
				dialogBox.dispose();
			} else {
				isInternetAvailable = ConnectionChecker.isReachable(WebAlbumConfig.serverUrl);
			}
		}

		return canceled == false;
	}

	public void refresh() {
	}

	/**
	 * Retrieve the image main reference
	 */

	public ImageMain getImageMain() {
		return imageMain;
	}

	/**
	 * Retrieve the instance of the panel
	 */

	public static StorefrontHelpPanel getInstance() {
		return instance;
	}

	/**
	 * Tests whether the user is logged in, and if not, prompt them to log in
	 */

	public boolean verifyLogin(Window window) {
		return verifyLoginOrPrompt(window, true);
	}

	/**
	 * Tests whether there is a valid login, prompting the user to log in if
	 * not
	 */

	public boolean verifyLoginOrPrompt(Window owner, boolean returnToHomeOnCancel) {
		boolean needToLogin = false;

		String photographerId = Registration.getPhotographerId();
		String uid = WebAlbumPreferences.getUid();
		String pw = WebAlbumPreferences.getPw();

		// Any empty stored value forces the login prompt without contacting the server.
		if ("".equals(photographerId) || "".equals(uid) || "".equals(pw)) {
			needToLogin = true;
		}

		// test login

		if (!needToLogin) {
			try {
				if (WebAlbumConfig.verifyPassword(photographerId, pw) == false) {
					needToLogin = true;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				// A login check that cannot reach the server counts as an invalid login, so the
				// user is prompted.
				needToLogin = true;
			}
		}

		if (needToLogin) {
			AccountDialog dialog = new AccountDialog(owner, owner.getBounds(), "full_process_step1", false);
			dialog.getProcess().start();

			if (dialog.isCompleted() == false) {
				// The home page is rebuilt on the event thread only when the prompt was canceled.
				if (returnToHomeOnCancel) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							showHomePage();
						}
					});
				}
				return false;
			}
		}

		// The cached account values are refreshed from stored settings on every successful check,
		// including right after a new login.
		accountName = Registration.getPhotographerId();
		accountEmail = WebAlbumPreferences.getUid();

		return true;
	}

	/**
	 * Logs out of the current account, clears the saved profile
	 */

	public void logout() {
		// clear stored preferences

		WebAlbumPreferences.setUid("");
		// Blank credentials and photographer id make the next verifyLoginOrPrompt prompt for a
		// login. The empty list clears the registered components.
		WebAlbumPreferences.setPw("");
		WebAlbumPreferences.save();
		Registration.setPhotographerId("");
		java.util.ArrayList emptyList = new java.util.ArrayList();
		Registration.applyRegisteredComponents(emptyList);
		accountName = "";
		accountEmail = "";

		// Forces a new browser panel after the next login.
		browserPanel = null;
	}

	/**
	 * @return the bounds of the information panel on the screen, so the wait
	 *         dialog can be centered around it
	 */

	public Rectangle getInfoPanelBounds() {
		// infoPanel must be showing on screen, since getLocationOnScreen throws
		// IllegalComponentStateException otherwise. The position relative to the parent is
		// replaced by screen coordinates, and the size is kept.
		Point location = infoPanel.getLocationOnScreen();
		Rectangle bounds = infoPanel.getBounds();
		bounds.setBounds(location.x, location.y, bounds.width, bounds.height);
		return bounds;
	}

	/**
	 * @return the accountName
	 */
	public String getAccountName() {
		return accountName;
	}

	/**
	 * @return the accountEmail
	 */
	public String getAccountEmail() {
		return accountEmail;
	}

	/**
	 * @return the infoPanel
	 */
	public Component getInfoPanel() {
		return infoPanel;
	}

	/**
	 * Restores the album design hosting view
	 */

	private void restoreInfoView() {
		// serverConnection must already be set by startAlbumHosting. This view is reached from the
		// Back button of the album feedback page.
		this.removeAll();

		// define layout

		double[][] dSize = { { 10, TableLayout.FILL, 10 }, { 10, TableLayout.FILL, 10 } };
		this.setLayout(new TableLayout(dSize));

		this.add(serverConnection, "1,1");

		this.invalidate();
		this.validate();
		this.repaint();
		// Clearing browserPanel makes the next feedback page create a new browser panel.
		browserPanel = null;
	}

	public void createDemoStorefront() {

		try {

			// launch wait dialog to test if connected to internet
			WaitDialog waitDialog = createWaitDialog();

			// Runs on the caller's thread; when started from the button, that is the event
			// dispatch thread.
			if (waitForInternet(waitDialog) == false) {
				return;
			}

			if (verifyLogin(waitDialog) == false) {
				waitDialog.dispose();
				return;
			}

			// The wait dialog is closed before the server calls below, so no dialog shows during
			// event creation and upload.
			waitDialog.dispose();

			// verify photographer is permitted to create a demo

			String photographerId = Registration.getPhotographerId();
			// The server decides whether a demo is allowed. A refusal shows the explanation and
			// creates nothing.
			if (WebAlbumConfig.isDemoAllowed(photographerId)) {

				ImageProject imageProject = imageMain.getCurrentProject();

				// retrieve event id

				String eventId = WebAlbumConfig.createDemoEvent(photographerId, WebAlbumPreferences.getPw(), imageProject.getProjectName(), imageProject.getProjectId(), imageMain.getCurrentLab()
						.getLabId());

				// Surrounding whitespace is removed from the returned id before it is used for the
				// upload and the mark.
				eventId = eventId.trim();

				// upload event

				AlbumUploader albumUploader = new AlbumUploader(imageProject, eventId, photographerId, this, new ArrayList());
				albumUploader.uploadPreview();

				// mark photographer as having created preview

				WebAlbumConfig.markDemoCreated(eventId, photographerId);
			} else {
				DialogUtils
						.showMessage(
								imageMain,
								"<html>You are not permitted to create a demo event for this account. This is either<br>"
										+ "because you already have created a demo event with it or you have already<br>"
										+ "selected a billing plan. If you would still like to see a sample event, you may<br>"
										+ "view one by doing one the following:<br><br>(1) Log out of this account, create a new one, and then try again<br>"
										+ "(2) If you already selected a pricing plan, simply create an event (please note<br>"
										+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;that this will be a live event)", "Unable to Create Demo",
								JOptionPane.WARNING_MESSAGE);
			}

			return;
		} catch (Exception ex) {
			DialogUtils
					.showMessage(
							imageMain,
							"<html>There was an error connecting to the Acme Imaging server. <p>Please wait a few minutes and try again. If <p>this problem persists please report it to Acme Imaging.",
							"Error Connecting", JOptionPane.WARNING_MESSAGE);
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Handle links
	 */

	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();

		// Commands match the setActionCommand values of the buttons built here. A null or unknown
		// command does nothing.
		if (command == null) {
			return;
		} else if (command.equals("onlineecommerce")) {
			startOnlineSetup();
		} else if (command.equals("albumhosting")) {
			startAlbumHosting();
		} else if (command.equals("buildstorefrontpreview")) {
			createDemoStorefront();
		} else if (command.equals("backtomainpagefrombrowser")) {
			showHomePage();
		} else if (command.equals("logout")) {
			if (JOptionPane.showConfirmDialog(StorefrontHelpPanel.this,
					"If you log back in as another user, it may affect\n" + "your registration, although you may not see it\n"
							+ "until you reopen the program.", "Are you sure you want to logout?", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
				// Logout happens only on "Yes", and the home page is then rebuilt.
				logout();
				showHomePage();

			}
		} else if (command.equals("howalbumhostingworks")) {
			showAlbumReviewOverview();
		} else if (command.equals("howstorefrontswork")) {
			showStorefrontOverview();
		} else if (command.equals("backtouserfeedbackwindow")) {
			restoreInfoView();
		}

	}

	/**
	 * Retrieves the session id
	 */

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Sets the session id if the URL query string contains the PHPSESSID
	 */

	public void setSessionIdFromQuery(String query) {

		// extract session id

		HashMap params = WebAlbumConfig.parseQuery(query);

		String id = (String) params.get("PHPSESSID");
		// A query without PHPSESSID leaves the previously stored id in place.
		if (id == null) {
			return;
		}

		sessionId = id;
	}

	/**
	 * If the session id does not exist, it sets it. If it does, it appends it
	 * to the url that was passed in. If the URL query string already contains a
	 * PHPSESSID, no change will be made
	 * 
	 * @param url
	 */

	public URL appendSessionId(URL url) {

		// Three cases: with no stored id, the URL is returned as is and any PHPSESSID it carries
		// becomes the stored id. With a stored id and none in the URL, the id is appended. With
		// both, the URL is returned unchanged and the stored id is kept.
		URL returnUrl = null;

		// get current session id

		String string = url.getQuery();
		HashMap params = WebAlbumConfig.parseQuery(string);
		String sessId = (String) params.get("PHPSESSID");

		if (sessionId == null) {
			if (sessId != null) {
				sessionId = sessId;
			}
			returnUrl = url;
		} else {
			if (sessId == null) {
				string = url.getQuery();

				if (string == null) {
					string = "?PHPSESSID=" + sessionId;
				} else {
					string = "?" + string + "&PHPSESSID=" + sessionId;
				}

				try {
					String portStr = "";
					// Port -1 means the URL named no port, so no ":port" is written.
					if (url.getPort() != -1) {
						portStr = ":" + String.valueOf(url.getPort());
					}

					// Only protocol, host, port, path and the new query go into the rebuilt URL,
					// so any user info or fragment of the input is not carried over.
					returnUrl = new URL(url.getProtocol() + "://" + url.getHost() + portStr + url.getPath() + string);
				} catch (MalformedURLException ex) {
					// returnUrl stays null
				}
			} else {
				returnUrl = url;
			}
		}

		return returnUrl;
	}

	public String appendSessionId(String string) throws MalformedURLException {
		return appendSessionId(new URL(string)).toExternalForm();
	}
}

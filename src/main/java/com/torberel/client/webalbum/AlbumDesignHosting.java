package com.torberel.client.webalbum;

import com.torberel.client.CompositeSettings;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.AlbumPanel2;
import com.torberel.client.album.AlbumStorage;
import com.torberel.client.album.CoverPage;
import com.torberel.client.album.MatThumbnail;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.registration.Registration;
import com.torberel.client.webalbum.browser.WebAlbumBrowserPanel;
import com.torberel.ui.HyperlinkLabel;
import com.torberel.ui.TableLayoutPanel;
import com.torberel.utils.AppSettings;
import com.torberel.utils.BrowserLauncher;
import com.torberel.utils.DialogUtils;
import com.torberel.utils.ImageItem;
import com.torberel.utils.ImageScaler;
import com.torberel.utils.ProgressDialog2;
import com.torberel.utils.account.AccountDialog;
import layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;

public class AlbumDesignHosting extends JPanel implements ActionListener,
		ImageProject.ImageGroupListChanged, AlbumStorage.AlbumListModified {

	/** Main application window, used as parent for dialogs */
	protected ImageMain imageMain = null;

	/** The panel that is in control of navigating between each screen */
	private StorefrontHelpPanel pageController = null;

	/** Dimensions of low res image to send to server */
	public static int lowResSize = 430;

	/** Dimensions in pixels of thumbnail to send to the server */
	public static int thumbSize = AppSettings.getThumbnailSize();

	/**
	 * Cached JPanel used for 'Select an Album or Image Group to host' screen
	 */
	private JPanel cachedStepOnePanel = null;

	/** Album names of this project mapped to their file paths */
	private Map albumNames = null;

	/** List of all the image groups for this project */
	private ArrayList imageGroups = null;

	/** The users selection of album they want to upload to the internet */
	private String selectedAlbumName = null;

	/** The users selection of group that they want to upload to the internet */
	private String selectedGroupName = null;

	/**
	 * <code>titleField</code> The entered title for this album listed on the
	 * internet
	 */
	private JTextField titleField = null;

	/** User entered password to store with hosted pages */
	private JTextField passwordField = null;

	/** Checkbox to allow customer comments or not */
	private JCheckBox allowCommentsBox = null;

	/** Checkbox to add a cover as pg 1 or not */
	private JCheckBox prependCoverBox = null;

	/** Checkbox to add panoramas or not */
	private JCheckBox panoramaBox = null;

	/** If checked the user has accepted the hosting legal agreement */
	private JCheckBox legalAgreeBox = null;

	/** The user name of the account that upload will be under */
	private String userKey = null;

	/**
	 * <code>uploadCancelled</code> variable setting. True, when the user has
	 * decided to cancel a current upload.
	 */
	private volatile boolean uploadCancelled = false;

	/** CompositeSettings for the Webalbum prefrences */
	private CompositeSettings webAlbumStore = null;

	/**
	 * Button Group for all the radio buttons listing albums and image groups
	 */
	private ButtonGroup radioGroup = null;

	/** User's storefront name they chose during registration */
	private String storefrontName = null;

	/** A reference to the current panel on display to user */
	private JPanel currentPanel = null;

	/** A setting to control all labels having a smaller font */
	private boolean compactLabels = AppSettings.compactLabels;

	/**
	 * <code>isFreeTrial</code> if true we are currently in a free trial for
	 * album design hosting.
	 */
	private boolean isFreeTrial = false;

	/**
	 * <code>selectedEntry</code> hosted album entry chosen by user
	 */
	AlbumReview selectedEntry = null;

	/**
	 * <code>resumeFlag</code> passed on as the 'edit existing album' flag when
	 * returning to the setup page after account setup
	 */
	protected boolean resumeFlag = false;

	protected String resumeAlbumId = null;

	protected String resumeGroupType = null;

	protected String resumeTitle = null;

	protected String resumePassword = null;

	/**
	 * <code>extendDialog</code> contains a combox for the amount of time user
	 * want album extended for
	 */
	private JDialog extendDialog = null;

	/**
	 * <code>durationOptions</code> the different periods of time user can
	 * extend album for (is a string)
	 */
	private String[] durationOptions = { "1 week", "2 weeks", "3 weeks",
			"4 weeks" };

	/** <code>durationBox</code> dropdown list of durations */
	private JComboBox durationBox = new JComboBox(durationOptions);

	/**
	 * Creates a new <code>AlbumDesignHosting</code> instance.
	 * 
	 * @exception IOException
	 */
	public AlbumDesignHosting(ImageMain imageMain,
			StorefrontHelpPanel pageController) throws IOException {
		super();
		this.imageMain = imageMain;
		this.pageController = pageController;
		webAlbumStore = imageMain.getCurrentProject().getPrefs();
		userKey = pageController.getAccountName();
		imageMain.getCurrentProject().addGroupListChangeListener(this);
		AlbumStorage.addListener(this);
		buildHomePage();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// DISPLAY TO USER SECTION METHODS
	// ///////////////////////////////////////////////////////////////////////////

	/***************************************************************************
	 * Sets up the home page for this 'Album Design Hosting' menu. This home page
	 * lets user pick or edit (or delete) archived albums or image groups, or
	 * host a new design.
	 * 
	 * @exception IOException
	 */
	private void buildHomePage() throws IOException {
		cachedStepOnePanel = null;
		titleField = null;
		passwordField = null;
		allowCommentsBox = null;
		prependCoverBox = null;

		// Manage all existing albums (images and albums)
		this.loadAlbumNames();
		imageGroups = loadImageGroups();

		// The main wrapper panel for the entire display to the user
		double[][] mainPanelSize = { { 10, 0.5, 600, 0.5, 10 },
				{ 48, 500, TableLayout.FILL, 10 } };
		this.setLayout(new TableLayout(mainPanelSize));

		/** The navigation panel at the top for the 'Back' button */
		// Set up back button
		double[][] topPanelSize = { { 0, 85, TableLayout.FILL },
				{ 10, TableLayout.FILL, 10 } };
		JPanel topPanel = new JPanel(new TableLayout(topPanelSize));
		JButton backButton = new JButton("<html><font size=4>&lt;&nbsp;Back");
		backButton.addActionListener(this);
		backButton.setActionCommand("backwelcome");
		topPanel.add(backButton, "1,1");

		/** The main wrapper panel for the main body display to the user */
		double[][] innerPanelSize = {
				{ 0.5, 40, 45, 25, 250, 25, 85, 0.5 },
				{ 10, 0, 20, 40, 30, 30, 15, 28, 40, 30, 15, 28, 100, 15, 50,
						30, TableLayout.FILL } };
		JPanel innerPanel = new JPanel(new TableLayout(innerPanelSize));
		innerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		// Title at top of page
		innerPanel.add(new JLabel(
				"<html><font size=6><strong>Album Design Hosting",
				JLabel.CENTER), "1,3,6,3");

		String albumButtonName = null;
		isFreeTrial = WebAlbumConfig.isFreeTrialAvailable(Registration.getPhotographerId());
		if (isFreeTrial) {
			albumButtonName = "<html><font size=4>Try One for Free >";
		} else {
			albumButtonName = "<html><font size=4>Host a New Design >";
		}

		// Host a New Album Design section (Title & Button)
		innerPanel.add(new JLabel(
				"<html><font size=4><strong>Host a New Album Design",
				JLabel.LEFT), "1,5,4,5");
		JButton hostNewAlbumDesignButton = new JButton(albumButtonName);
		hostNewAlbumDesignButton.addActionListener(this);
		hostNewAlbumDesignButton.setActionCommand("hostnewalbumdesign");
		innerPanel.add(hostNewAlbumDesignButton, "4,7");

		// Added Album Designs section (List of items uploaded on left & options
		// to right)
		innerPanel.add(new JLabel(
				"<html><font size=4><strong>Currently Hosted Designs (for this project)",
				JLabel.LEFT), "1,9,4,9");
		JPanel addedDesignsPanel = buildHostedDesignsPanel();
		if (addedDesignsPanel == null) {
			int smallFontSize = (compactLabels ? 3 : 4);
			innerPanel.add(new JLabel("<html><font size=" + smallFontSize
					+ "><i>You have not uploaded "
					+ "any album designs for this project.", JLabel.LEFT),
					"2,11,6,11");
		} else {
			double[][] wrapperPanelSize = { { 0.5, TableLayout.PREFERRED, 0.5 },
					{ TableLayout.FILL } };
			JPanel wrapperPanel = new JPanel(new TableLayout(wrapperPanelSize));
			JScrollPane scrollPane = new JScrollPane(addedDesignsPanel);
			wrapperPanel.add(scrollPane, "1,0");
			innerPanel.add(wrapperPanel, "0,11,7,12");
		}

		// Add an 'Album Review Settings' button
		JButton settingsButton = new JButton(
				"<html><font size=4>Edit Album Review Settings >");
		settingsButton.setActionCommand("editsettings");
		settingsButton.addActionListener(this);
		innerPanel.add(settingsButton, "4,15");

		currentPanel = innerPanel;

		// Assemble the main frame that was built with TableLayout
		removeAll();
		add(topPanel, "2,0,4,0");
		add(innerPanel, "2,1");
		invalidate();
		validate();
		this.repaint();
	}

	/***************************************************************************
	 * Builds the panel that will be used to display the hosted designs panel to
	 * customer. This is the inner panel that will hold all the rows.
	 * 
	 * @return a <code>JPanel</code> value - the inner panel, or null if no
	 *         design is hosted
	 * @exception IOException
	 */
	private JPanel buildHostedDesignsPanel() throws IOException {
		int rows = 1;
		double titleLen = 120;
		double buttonLen = 15;
		double buttonPadding = 8;

		double[][] wrapperPanelSize = { { 10, TableLayout.PREFERRED, 5 },
				{ 5, TableLayout.FILL, 5 } };
		TableLayout tl = new TableLayout(wrapperPanelSize);
		JPanel retPanel = new JPanel(tl);
		retPanel.setBackground(Color.white);

		double rowHeight = 20;
		double spacerHeight = 2;

		for (Iterator e = albumNames.keySet().iterator(); e.hasNext();) {
			String title = (String) e.next();
			AlbumReview hostedEntry = this.findAlbumEntry(title, "mattedalbum");
			if (hostedEntry != null) {
				double[][] rowPanelSize = {
						{ titleLen, buttonPadding, TableLayout.PREFERRED, buttonLen,
								TableLayout.PREFERRED, buttonPadding, TableLayout.PREFERRED,
								buttonPadding, TableLayout.PREFERRED }, { rowHeight } };
				JPanel tempPanel = new JPanel(new TableLayout(rowPanelSize));
				String titleToUse = title;
				if (titleToUse.length() > 25) {
					titleToUse = new StringBuffer(titleToUse.substring(0, 24))
							.append("...").toString();
				}
				tempPanel.setBackground(Color.white);
				tempPanel.add(new JLabel(titleToUse, JLabel.LEFT), "0,0");
				JButton albumFeedbackButton = new JButton(
						"View Customer Feedback");
				albumFeedbackButton.addActionListener(this);
				albumFeedbackButton.setActionCommand("viewcustomerfeedback");
				albumFeedbackButton.setName(title);
				tempPanel.add(albumFeedbackButton, "2,0");
				JButton editAlbumButton = new JButton("Edit");
				editAlbumButton.addActionListener(this);
				editAlbumButton
						.setActionCommand("updateexistingalbumdesign");
				editAlbumButton.setName(title);
				tempPanel.add(editAlbumButton, "4,0");
				JButton extendAlbumButton = new JButton("Extend");
				extendAlbumButton.addActionListener(this);
				extendAlbumButton
						.setActionCommand("extendexistingalbumdesign");
				extendAlbumButton.setName(title);
				tempPanel.add(extendAlbumButton, "6,0");
				JButton deleteAlbumButton = new JButton("Delete");
				deleteAlbumButton.addActionListener(this);
				deleteAlbumButton
						.setActionCommand("deleteexistingalbumdesign");
				deleteAlbumButton.setName(title);
				tempPanel.add(deleteAlbumButton, "8,0");

				tl.insertRow(rows, rowHeight);
				retPanel.add(tempPanel, "1," + rows);
				rows++;
				tl.insertRow(rows, spacerHeight);
				rows++;
			}
		}

		for (ImageGroup group : (ArrayList<ImageGroup>) imageGroups) {
			String imageName = group.getName();
			AlbumReview hostedEntry = this.findAlbumEntry(imageName, "lighttablegroup");
			if (hostedEntry != null) {
				double[][] rowPanelSize = {
						{ titleLen, buttonPadding, TableLayout.PREFERRED, buttonLen,
								TableLayout.PREFERRED, buttonPadding, TableLayout.PREFERRED,
								buttonPadding, TableLayout.PREFERRED }, { rowHeight } };
				JPanel tempPanel = new JPanel(new TableLayout(rowPanelSize));
				tempPanel.setBackground(Color.white);
				String titleToUse = imageName;
				if (titleToUse.length() > 25) {
					titleToUse = new StringBuffer(titleToUse.substring(0, 24))
							.append("...").toString();
				}
				tempPanel.add(new JLabel(titleToUse, JLabel.LEFT), "0,0");
				JButton albumFeedbackButton = new JButton(
						"View Customer Feedback");
				albumFeedbackButton.addActionListener(this);
				albumFeedbackButton
						.setActionCommand("viewcustomerfeedback_grouptype");
				albumFeedbackButton.setName(imageName);
				tempPanel.add(albumFeedbackButton, "2,0");
				JButton editAlbumButton = new JButton("Edit");
				editAlbumButton.addActionListener(this);
				editAlbumButton
						.setActionCommand("updateexistingalbumdesign_grouptype");
				editAlbumButton.setName(imageName);
				tempPanel.add(editAlbumButton, "4,0");
				JButton extendAlbumButton = new JButton("Extend");
				extendAlbumButton.addActionListener(this);
				extendAlbumButton
						.setActionCommand("extendexistingalbumdesign_grouptype");
				extendAlbumButton.setName(imageName);
				tempPanel.add(extendAlbumButton, "6,0");
				JButton deleteAlbumButton = new JButton("Delete");
				deleteAlbumButton.addActionListener(this);
				deleteAlbumButton
						.setActionCommand("deleteexistingalbumdesign_grouptype");
				deleteAlbumButton.setName(imageName);
				tempPanel.add(deleteAlbumButton, "8,0");

				tl.insertRow(rows, rowHeight);
				retPanel.add(tempPanel, "1," + rows);
				rows++;
				tl.insertRow(rows, spacerHeight);
				rows++;
			}
		}

		// no hosted album or group was found
		if (rows == 1) {
			return null;
		}

		retPanel.invalidate();
		retPanel.validate();
		tl.layoutContainer(retPanel);

		return retPanel;
	}

	/***************************************************************************
	 * Sets up the first screen of the 'Host album design' that will allow user
	 * to choose either an album or image group to host
	 * 
	 * @exception IOException
	 */
	private void buildAlbumSelectionPage() throws IOException {
		// The main wrapper panel for the entire display to the user
		double[][] mainPanelSize = { { 10, 0.5, 600, 0.5, 10 },
				{ 48, 500, TableLayout.FILL, 10 } };
		this.setLayout(new TableLayout(mainPanelSize));

		/** The navigation panel at the top for the 'Back' button */
		// Set up back button
		double[][] topPanelSize = { { 0, 85, TableLayout.FILL },
				{ 10, TableLayout.FILL, 10 } };
		JPanel topPanel = new JPanel(new TableLayout(topPanelSize));
		JButton backButton = new JButton("<html><font size=4>&lt;&nbsp;Back");
		backButton.addActionListener(this);
		backButton.setActionCommand("backstep1");
		topPanel.add(backButton, "1,1");

		// We have this cached! Display here and return
		if (cachedStepOnePanel != null) {
			// Assemble the main frame that was built with TableLayout
			removeAll();
			add(topPanel, "2,0,4,0");
			add(cachedStepOnePanel, "2,1");
			invalidate();
			validate();

			this.repaint();

			return;
		}

		// Reset our storage variables
		selectedAlbumName = "";
		selectedAlbumName = null;
		selectedGroupName = "";
		selectedGroupName = null;

		/** The main wrapper panel for the main body display to the user */
		double[][] innerPanelSize = {
				{ 0.5, 90, 25, 50, 100, 50, 25, 90, 0.5 },
				{ 10, 0, 20, 40, 20, 20, 20, 30, TableLayout.FILL, 20, 28, 20 } };
		JPanel innerPanel = new JPanel(new TableLayout(innerPanelSize));
		innerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		// Title at top of page
		innerPanel.add(new JLabel(
				"<html><font size=6><strong>Album Design Hosting",
				JLabel.CENTER), "1,3,7,3");

		// Subtitle 'Setup: Step 1'
		innerPanel.add(new JLabel(
				"<html><font size=4><strong>Setup: Step 1 of 2", JLabel.CENTER),
				"1,4,7,4");
		// Prompt user to select an album/group
		innerPanel
				.add(
						new JLabel(
								"<html><font size=4>Choose an album design or an image group to host",
								JLabel.CENTER), "1,6,7,6");

		// Radio button group will allow for scroll bar to work since all buttons
		// will be inside an inner Jpanel
		JPanel parentBoxPanel = new JPanel(new FlowLayout());
		double rowHeight = 28;
		int currentRows = 1;
		radioGroup = new ButtonGroup();

		double[][] listPanelSize = { { 10, TableLayout.FILL, 10 }, { 5, TableLayout.FILL, 5 } };
		TableLayout tl = new TableLayout(listPanelSize);
		JPanel buttonPanel = new JPanel(tl);

		// Add a label 'Available Albums'
		tl.insertRow(currentRows, rowHeight);
		buttonPanel.add(new JLabel("<html><strong>Album Designs", JLabel.LEFT),
				"1," + String.valueOf(currentRows));
		currentRows++;

		// Add a list of albums that can be uploaded
		int firstRadioButton = currentRows;
		for (Iterator e = albumNames.keySet().iterator(); e.hasNext();) {
			String albumName = (String) e.next();
			AlbumReview hostedEntry = this.findAlbumEntry(albumName, "mattedalbum");
			if (hostedEntry == null) {
				tl.insertRow(currentRows, rowHeight);
				JRadioButton onePhoto = new JRadioButton(albumName);
				onePhoto.setActionCommand("albumselected");
				onePhoto.setName(albumName);
				onePhoto.addActionListener(this);
				radioGroup.add(onePhoto);
				buttonPanel.add(onePhoto, "1," + String.valueOf(currentRows));
				currentRows++;
			}
		}

		// If the following is true we are in medium font size - compact
		String extraString = (compactLabels ? "<br>" : "");
		String compactExtraString = (compactLabels ? "" : "<br>");

		// this panel will have a message saying there are no albums to upload
		if (firstRadioButton == currentRows) {
			double noAlbumSpacer = (compactLabels ? 50 : 50);
			tl.insertRow(currentRows, noAlbumSpacer);
			String text = "<html><font size=3>"
					+ "You do not have any album designs for this project. "
					+ "<br>"
					+ "To add an album designs select: "
					+ extraString
					+ "Main Menu -> View -> "
					+ "Album Builder"
					+ ".";
			if (albumNames.size() > 0) {
				text = "<html><font size=3>"
						+ "You do not have any album designs for this project that are not "
						+ extraString + "not already " + compactExtraString
						+ "hosted online. "
						+ "To add an album designs select: Main Menu -> "
						+ compactExtraString + "View -> " + extraString
						+ "Album Builder"
						+ ".";
			}

			buttonPanel.add(new JLabel(text, JLabel.LEFT), "1,"
					+ String.valueOf(currentRows));
			currentRows++;
		}

		// Add an empty row as a spacer
		tl.insertRow(currentRows, rowHeight);
		buttonPanel.add(new JLabel(" ", JLabel.LEFT), "1,"
				+ String.valueOf(currentRows));
		currentRows++;

		// Add label 'Available Image Groups'
		tl.insertRow(currentRows, rowHeight);
		buttonPanel.add(
				new JLabel("<html><strong>Image Groups", JLabel.LEFT), "1,"
						+ String.valueOf(currentRows));
		currentRows++;

		// Add a list of image groups that can be uploaded
		firstRadioButton = currentRows;
		for (ImageGroup group : (ArrayList<ImageGroup>) imageGroups) {
			String imageGroupName = group.getName();
			AlbumReview hostedEntry = this.findAlbumEntry(imageGroupName,
					"lighttablegroup");
			if (hostedEntry == null) {
				tl.insertRow(currentRows, rowHeight);
				JRadioButton onePhoto = new JRadioButton(imageGroupName);
				onePhoto.setActionCommand("groupselected");
				onePhoto.setName(imageGroupName);
				onePhoto.addActionListener(this);
				radioGroup.add(onePhoto);
				buttonPanel.add(onePhoto, "1," + String.valueOf(currentRows));
				currentRows++;
			}
		}

		// this panel will have a message saying there are no groups to upload
		if (firstRadioButton == currentRows) {
			tl.insertRow(currentRows, 45);
			String message = "<html><font size=3>"
					+ "You have not created any image groups for this project. "
					+ "<br>"
					+ "To add an image group, go to the Light Table and select: "
					+ extraString
					+ "Main Menu -> "
					+ compactExtraString
					+ "View -> Filing/Grouping.";
			buttonPanel.add(new JLabel(message, JLabel.LEFT), "1,"
					+ String.valueOf(currentRows));
			currentRows++;
		}

		buttonPanel.setPreferredSize(new Dimension(16, currentRows * 28));
		buttonPanel.invalidate();
		buttonPanel.validate();
		buttonPanel.repaint();
		tl.layoutContainer(buttonPanel);

		JScrollPane scrollPane = new JScrollPane(buttonPanel);
		innerPanel.add(scrollPane, "1,8,7,8");

		// Add next button at bottom of panel
		JButton nextButton = new JButton("<html><font size=4>Next >");
		nextButton.addActionListener(this);
		nextButton.setActionCommand("ontostep2");
		innerPanel.add(nextButton, "4,10");

		// Assemble the main frame that was built with TableLayout
		removeAll();
		add(topPanel, "2,0,4,0");
		add(innerPanel, "2,1");
		invalidate();
		validate();

		this.repaint();

		this.cachedStepOnePanel = innerPanel;
		currentPanel = innerPanel;
	}

	/***************************************************************************
	 * Builds and displays the second setup screen. <br>
	 * This will ask user for a name, password (if wanted) and lets user select
	 * will accept customer comments or not
	 * 
	 * @param isEditExistingAlbum
	 *            true when editing an already hosted design
	 * @param editAlbumName
	 *            choosen album name
	 * @param editAlbumType
	 *            -- mat or image group
	 * @param fromGoToAccountCheck
	 *            true when returning here from the account setup
	 * @exception IOException
	 */
	private void buildUploadSetupPage(boolean isEditExistingAlbum,
			String editAlbumName, String editAlbumType,
			boolean fromGoToAccountCheck) throws IOException {
		String groupType = null;
		String name = null;
		if (isEditExistingAlbum) {
			if (editAlbumType.equals("mattedalbum")) {
				groupType = "mattedalbum";
			} else {
				groupType = "lighttablegroup";
			}
			name = editAlbumName;
		} else {
			if (fromGoToAccountCheck) {
				if (resumeGroupType.equals("mattedalbum")) {
					groupType = "mattedalbum";
				} else {
					groupType = "lighttablegroup";
				}
				name = resumeAlbumId;
			} else {
				if (selectedAlbumName != null) {
					groupType = "mattedalbum";
					name = selectedAlbumName;
				} else {
					groupType = "lighttablegroup";
					name = selectedGroupName;
				}
			}
		}

		// The main wrapper panel for the entire display to the user
		double[][] mainPanelSize = { { 10, 0.5, 600, 0.5, 10 },
				{ 48, 500, TableLayout.FILL, 10 } };
		this.setLayout(new TableLayout(mainPanelSize));

		// Make sure they didnt select more than one?
		if (selectedAlbumName != null && selectedGroupName != null) {
			String message = "<html>Please select an album or image group to <p>upload to the Internet.";
			DialogUtils.showMessage(this, message, "Select Album or Group",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		AlbumReview ae = null;
		if (isEditExistingAlbum) {
			ae = this.findAlbumEntry(editAlbumName, editAlbumType);
		}

		double rowSpacer = (isFreeTrial ? 15 : 28);
		double extraSpacer = (isFreeTrial ? 25 : 0);

		double startGroupSpacer = 0;
		if (groupType.equals("lighttablegroup")) {
			startGroupSpacer = 15;
		}

		double groupSpacer = 0;
		if (groupType.equals("lighttablegroup")) {
			groupSpacer = 25;
		}

		/** The main wrapper panel for the main body display to the user */
		double[][] innerPanelSize = {
				{ 0.5, 50, 65, 50, 100, 50, 25, 45, 45, 0.5 },
				{ 10, 0, 20, 40, 20, 45, 0, 15, 25, 15, 25, 25, 25, 15, 25,
						startGroupSpacer, groupSpacer, rowSpacer, extraSpacer,
						25, 28, 10 } };
		JPanel innerPanel = new JPanel(new TableLayout(innerPanelSize));
		innerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		// Set up back button
		double[][] topPanelSize = { { 0, 85, TableLayout.FILL },
				{ 10, TableLayout.FILL, 10 } };
		JPanel topPanel = new JPanel(new TableLayout(topPanelSize));
		JButton backButton = new JButton("<html><font size=4>&lt;&nbsp;Back");
		backButton.addActionListener(this);
		topPanel.add(backButton, "1,1");
		if (!isEditExistingAlbum) {
			backButton.setActionCommand("backstep2");
		} else {
			backButton.setActionCommand("backstep1");
		}

		// TITLE
		// Title on top of panel
		innerPanel.add(new JLabel(
				"<html><font size=6><strong>Album Design Hosting",
				JLabel.CENTER), "1,3,8,3");
		// Subtitle 'Setup: Step 2'
		innerPanel
				.add(
						new JLabel(
								"<html><font size=4><strong>Setup: Step 2 of 2",
								JLabel.CENTER), "1,4,8,4");
		// Prompt user to enter title for this album
		innerPanel.add(new JLabel(
				"<html><font size=4>Title for Album:", JLabel.RIGHT),
				"1,8,3,8");

		if (titleField == null) {
			titleField = new JTextField();
		}
		if (isEditExistingAlbum) {
			String currentTitle = WebAlbumConfig.getAlbumValue(
					ae.getRemoteAlbumId(), "groom_first_name");
			if (currentTitle != null && !"".equals(currentTitle)) {
				titleField.setText(currentTitle);
			}
		} else {
			if (fromGoToAccountCheck && resumeTitle != null
					&& !("".equals(resumeTitle))) {
				titleField.setText(resumeTitle);
			}
		}
		innerPanel.add(titleField, "4,8,7,8");

		// PASSWORD
		// Enter Password field
		innerPanel.add(new JLabel("<html><font size=4>Password (optional):",
				JLabel.RIGHT), "1,10,3,10");
		if (passwordField == null) {
			passwordField = new JTextField();
		}
		if (isEditExistingAlbum) {
			String currentPass = WebAlbumConfig.getAlbumValue(
					ae.getRemoteAlbumId(), "password");
			if (currentPass != null && !"".equals(currentPass)) {
				passwordField.setText(currentPass);
			}
		} else {
			if (fromGoToAccountCheck && resumePassword != null
					&& !("".equals(resumePassword))) {
				passwordField.setText(resumePassword);
			}
		}
		innerPanel.add(passwordField, "4,10,7,10");

		// COMMENTS
		if (allowCommentsBox == null) {
			allowCommentsBox = new JCheckBox(
					"<html>Allow customer to submit comments");
			allowCommentsBox.setSelected(true);
		}
		if (isEditExistingAlbum) {
			String currentVal = WebAlbumConfig.getAlbumOption(
					ae.getRemoteAlbumId(), "allow_comments");
			if (currentVal != null && !"".equals(currentVal)
					&& "yes".equals(currentVal)) {
				allowCommentsBox.setSelected(true);
			} else if (currentVal != null && !"".equals(currentVal)
					&& "no".equals(currentVal)) {
				allowCommentsBox.setSelected(false);
			}
		}
		innerPanel.add(allowCommentsBox, "2,12,8,12");

		if (groupType.equals("lighttablegroup")) {
			if (prependCoverBox == null) {
				prependCoverBox = new JCheckBox(
						"<html>Add a cover as page 1 (to help retain layout sequencing)");
			}
			if (isEditExistingAlbum) {
				String currentVal = WebAlbumConfig.getAlbumOption(
						ae.getRemoteAlbumId(), "prepend_cover");
				if (currentVal != null && !"".equals(currentVal)
						&& "yes".equals(currentVal)) {
					prependCoverBox.setSelected(true);
				} else if (currentVal != null && !"".equals(currentVal)
						&& "no".equals(currentVal)) {
					prependCoverBox.setSelected(false);
				}
			}
			innerPanel.add(prependCoverBox, "2,14,8,14");
			panoramaBox = new JCheckBox(
					"I have panoramas that go across two pages");
			innerPanel.add(panoramaBox, "2,16,8,16");
		}

		double[][] legalPanelSize = { { TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL },
				{ TableLayout.PREFERRED } };
		JPanel legalPanel = new JPanel(new TableLayout(legalPanelSize));
		legalAgreeBox = new JCheckBox();
		legalPanel.add(legalAgreeBox, "0,0");
		HyperlinkLabel legalAgreementLink = new HyperlinkLabel(
				"I Accept The Pictora Album Hosting Legal Agreement", null);
		legalAgreementLink.addActionListener(this);
		legalAgreementLink.setActionCommand("showlegalagreement");
		legalPanel.add(legalAgreementLink, "1,0");
		innerPanel.add(legalPanel, "2,18,8,18");

		// UPLOAD BUTTON
		JButton uploadButton = new JButton("<html><font size=4>Upload Album");
		uploadButton.addActionListener(this);
		if (isEditExistingAlbum) {
			if (editAlbumType.equals("mattedalbum")) {
				uploadButton.setActionCommand("ontoREuploadalbum");
				uploadButton.setName(ae.getLocalAlbumName());
			} else {
				uploadButton.setActionCommand("ontoREuploadgroup");
				uploadButton.setName(ae.getLocalAlbumName());
			}
			uploadButton.setText("Re-upload Album");
		} else {
			if (fromGoToAccountCheck) {
				if (resumeGroupType.equals("mattedalbum")) {
					this.selectedAlbumName = resumeAlbumId;
					this.selectedGroupName = null;
				} else {
					this.selectedGroupName = resumeAlbumId;
					this.selectedAlbumName = null;
				}
			}

			uploadButton.setActionCommand("ontouploadalbum");
		}

		double[][] buttonPanelSize = { { 0.5, TableLayout.PREFERRED, 0.5 },
				{ TableLayout.FILL } };
		JPanel buttonPanel = new JPanel(new TableLayout(buttonPanelSize));
		buttonPanel.add(uploadButton, "1,0");
		innerPanel.add(buttonPanel, "1,20,8,20");

		currentPanel = innerPanel;

		// Assemble the main frame that was built with TableLayout
		removeAll();
		add(topPanel, "2,0,4,0");
		add(innerPanel, "2,1");
		invalidate();
		validate();

		this.repaint();

	}

	/***************************************************************************
	 * Informs user that his album or group is currently being uploaded
	 */
	private void buildUploadingPage() {
		// The main wrapper panel for the entire display to the user
		double[][] mainPanelSize = { { 10, 0.5, 600, 0.5, 10 },
				{ 0, 500, TableLayout.FILL, 10 } };
		this.setLayout(new TableLayout(mainPanelSize));

		// Main wrapper panel
		double[][] innerPanelSize = {
				{ 10, 40, TableLayout.FILL, 40, 10 },
				{ 10, 0, 20, 40, 20, 0.5, TableLayout.PREFERRED, TableLayout.PREFERRED,
						TableLayout.PREFERRED, 0.5, 28, 40 } };
		JPanel innerPanel = new JPanel(new TableLayout(innerPanelSize));
		innerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		// TITLE
		// Title on top of panel
		innerPanel.add(new JLabel(
				"<html><font size=6><strong>Album Design Hosting",
				JLabel.CENTER), "2,3,");
		// Subtitle 'Status: Uploading Album'
		innerPanel.add(new JLabel(
				"<html><font size=4><strong>Status: Uploading Album",
				JLabel.CENTER), "2,4,");

		// Prompt user that upload is in progress
		String text = "<html><font size=4>"
				+ "Your album design pages are being uploaded. <p><p>"
				+ "Once the upload is complete you will be able to view your design by going "
				+ "to your storefront homepage: <p><p>";
		innerPanel.add(new JLabel(text), "2,6");

		// Show storefront homepage these pages are uploading to
		String link = "http://www." + storefrontName + ".storefronts.example";
		HyperlinkLabel homePageLink = new HyperlinkLabel(link, link);
		innerPanel.add(homePageLink, "2,7");

		// Message about not modifying design if an album
		String message = "<html><p><p><font size=4>"
				+ "While the upload is in progress you can use the rest of the "
				+ "program and even work on different projects. If you are uploading a matted album "
				+ "design, please do not modify that album's design while the upload is in progress.";
		innerPanel.add(new JLabel(message, JLabel.CENTER), "2,8");

		// Add button to return back to the main page
		double[][] buttonPanelSize = { { 0.5, TableLayout.PREFERRED, 0.5 },
				{ TableLayout.PREFERRED } };
		JPanel buttonPanel = new JPanel(new TableLayout(buttonPanelSize));
		JButton mainPageButton = new JButton(
				"<html><font size=4>&lt;&nbsp;Return to the main page");
		mainPageButton.addActionListener(this);
		mainPageButton.setActionCommand("returntomainpage");
		buttonPanel.add(mainPageButton, "1,0");
		innerPanel.add(buttonPanel, "2,10");

		currentPanel = innerPanel;

		// Assemble the main frame that was built with TableLayout
		removeAll();
		add(innerPanel, "2,1");

		invalidate();
		validate();
		this.repaint();
	}

	/***************************************************************************
	 * The screen asks the user to pay for hosting. It is shown when the account
	 * has no valid hosting payment.
	 */
	private void buildPaymentSetupPage() {
		// The main wrapper panel for the entire display to the user
		double[][] mainPanelSize = { { 10, 0.5, 600, 0.5, 10 },
				{ 48, 500, TableLayout.FILL, 10 } };
		this.setLayout(new TableLayout(mainPanelSize));

		// Main wrapper panel
		double[][] innerPanelSize = { { 10, 0.1, TableLayout.FILL, 0.1, 10 },
				{ 30, 40, 40, TableLayout.PREFERRED, 50,
						TableLayout.PREFERRED, TableLayout.FILL, 10 } };
		JPanel innerPanel = new JPanel(new TableLayout(innerPanelSize));
		innerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		// Back button
		JButton backButton = new JButton("<html><font size=4>&lt;&nbsp;Back");
		backButton.addActionListener(this);
		backButton.setActionCommand("ontostep2");
		innerPanel.add(backButton, "1,1,2,1");
		// Panel to hold back button
		double[][] topPanelSize = { { TableLayout.PREFERRED, TableLayout.FILL },
				{ 0.5, TableLayout.PREFERRED, 0.5 } };
		JPanel topPanelWrapper = new JPanel(new TableLayout(topPanelSize));
		topPanelWrapper.add(backButton, "0,1");

		// Title of page
		innerPanel.add(new JLabel(
				"<html><font size=6><strong>Setup Monthly Payment",
				JLabel.CENTER), "2,1");
		// Prompt to use the screen given to user
		String prompt = "<html><font size=4>Before you can upload your album you must first set up "
				+ "your monthly payment for album design hosting. To "
				+ "do this, use the webpage that has been automatically "
				+ "loaded for you. When you have finished, return here, "
				+ "and click the button below to proceed.";
		innerPanel.add(new JLabel(prompt, JLabel.CENTER), "2,3");
		JButton registrationButton = new JButton(
				"<html><font size=4>Setup Payment Online");
		registrationButton.addActionListener(this);
		registrationButton.setActionCommand("albumaccountsetupcontinue");

		// Assemble the main frame that was built with TableLayout
		removeAll();
		add(topPanelWrapper, "2,0,4,0");

		double[][] botPanelSize = { { 0.5, TableLayout.PREFERRED, 0.5 },
				{ TableLayout.PREFERRED, 5, TableLayout.PREFERRED } };
		JPanel botPanelWrapper = new JPanel(new TableLayout(botPanelSize));
		botPanelWrapper.add(registrationButton, "1,0");
		botPanelWrapper.add(new JLabel("(Opens in web browser)",
				JLabel.CENTER), "1,2");
		innerPanel.add(botPanelWrapper, "2,5");

		add(innerPanel, "2,1");

		currentPanel = innerPanel;

		invalidate();
		validate();
		this.repaint();
	}

	/***************************************************************************
	 * Represents a retry screen for opening the payment registration page in a
	 * web browser. It is shown if the browser did not show up when we first
	 * went to this page.
	 */
	private void buildPaymentRetryPage() {
		// The main wrapper panel for the entire display to the user
		double[][] mainPanelSize = { { 10, 0.5, 600, 0.5, 10 },
				{ 48, 500, TableLayout.FILL, 10 } };
		this.setLayout(new TableLayout(mainPanelSize));

		// Main wrapper panel
		double[][] innerPanelSize = { { 10, 20, TableLayout.FILL, 20, 10 },
				{ 30, 40, 40, TableLayout.PREFERRED, 50,
						TableLayout.PREFERRED, TableLayout.FILL, 10 } };
		JPanel innerPanel = new JPanel(new TableLayout(innerPanelSize));
		innerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		// Back button
		JButton backButton = new JButton("<html><font size=4>&lt;&nbsp;Back");
		backButton.addActionListener(this);
		backButton.setActionCommand("ontostep2");
		innerPanel.add(backButton, "1,1,2,1");
		// Panel to hold back button
		double[][] topPanelSize = { { TableLayout.PREFERRED, TableLayout.FILL },
				{ 0.5, TableLayout.PREFERRED, 0.5 } };
		JPanel topPanelWrapper = new JPanel(new TableLayout(topPanelSize));
		topPanelWrapper.add(backButton, "0,1");

		innerPanel.add(new JLabel(
				"<html><font size=6><strong>Setup Monthly Payment",
				JLabel.CENTER), "2,1");
		String prompt = "<html><font size=4>If your browser window does not open please open it yourself and "
				+ "go to the web page:<font size=3><p><p>"
				+ "http://www.pictora.example/hosting/registration/<p><p>"
				+ "<font size=4>If you experience additional difficulties please contact Pictora.";
		innerPanel.add(new JLabel(prompt, JLabel.CENTER), "2,3");

		JButton retryButton = new JButton("<html><font size=4>Try Again");
		retryButton.addActionListener(this);
		retryButton.setActionCommand("albumaccountsetupcontinue");

		// Assemble the main frame
		removeAll();
		add(topPanelWrapper, "2,0,4,0");

		// Panel to hold try again button
		double[][] botPanelSize = { { 0.5, TableLayout.PREFERRED, 0.5 },
				{ TableLayout.PREFERRED } };
		JPanel botPanelWrapper = new JPanel(new TableLayout(botPanelSize));
		botPanelWrapper.add(retryButton, "1,0");
		innerPanel.add(botPanelWrapper, "2,5");

		add(innerPanel, "2,1");

		currentPanel = innerPanel;

		invalidate();
		validate();
		this.repaint();
	}

	/***************************************************************************
	 * Tells the user that the payment for album hosting was accepted
	 * successfully.
	 */
	private void buildPaymentSuccessPage() {
		// The main wrapper panel for the entire display to the user
		double[][] mainPanelSize = { { 10, 0.5, 600, 0.5, 10 },
				{ 48, 500, TableLayout.FILL, 10 } };
		this.setLayout(new TableLayout(mainPanelSize));

		// Main wrapper panel
		double[][] innerPanelSize = { { 10, 0.1, TableLayout.FILL, 0.1, 10 },
				{ 30, 40, 40, TableLayout.PREFERRED, 50,
						TableLayout.PREFERRED, TableLayout.FILL, 10 } };
		JPanel innerPanel = new JPanel(new TableLayout(innerPanelSize));
		innerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		// Back button
		JButton backButton = new JButton("<html><font size=4>&lt;&nbsp;Back");
		backButton.addActionListener(this);
		backButton.setActionCommand("ontostep2");
		innerPanel.add(backButton, "1,1,2,1");
		// Panel to hold back button
		double[][] topPanelSize = { { TableLayout.PREFERRED, TableLayout.FILL },
				{ 0.5, TableLayout.PREFERRED, 0.5 } };
		JPanel topPanelWrapper = new JPanel(new TableLayout(topPanelSize));
		topPanelWrapper.add(backButton, "0,1");

		innerPanel.add(new JLabel(
				"<html><font size=6 color=green><strong>Setup Success!",
				JLabel.CENTER), "2,1");
		String prompt = "<html><font size=4>Your payment has been received successfully. "
				+ "To continue to upload your album please use the button below.";
		innerPanel.add(new JLabel(prompt, JLabel.CENTER), "2,3");

		JButton uploadButton = new JButton(
				"<html><font size=4>Start Uploading Album");
		uploadButton.addActionListener(this);
		uploadButton.setActionCommand("registrationsuccess");

		// Assemble the main frame that was built with TableLayout
		removeAll();
		add(topPanelWrapper, "2,0,4,0");

		// Panel to hold start uploading button
		double[][] botPanelSize = { { 0.5, TableLayout.PREFERRED, 0.5 },
				{ TableLayout.PREFERRED } };
		JPanel botPanelWrapper = new JPanel(new TableLayout(botPanelSize));
		botPanelWrapper.add(uploadButton, "1,0");
		innerPanel.add(botPanelWrapper, "2,5");

		add(innerPanel, "2,1");

		currentPanel = innerPanel;

		invalidate();
		validate();
		this.repaint();
	}

	// //////////////////////////////////////////////////////////////////////////
	// UPLOAD DESIGN PROCESS METHODS
	// //////////////////////////////////////////////////////////////////////////

	/***************************************************************************
	 * Starts the process of uploading the selected design.
	 * 
	 * @exception IOException
	 */
	private void startUpload(final boolean isEditExistingAlbum,
			final String editAlbumName, final String editAlbumType)
			throws IOException {
		// First, check the validity of the selected form elements.
		if (titleField.getText().trim().equals("")) {
			String message = "Please enter a title for your album design.";
			DialogUtils.showMessage(currentPanel, message, "Enter Title",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		if (isFreeTrial && !legalAgreeBox.isSelected()) {
			String message = "<html>Please view and accept the Pictora Album "
					+ "<p>Hosting Legal Agreement.";
			DialogUtils.showMessage(currentPanel, message, "Accept Legal Agreement",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Make sure that the photographer has a storefront homepage set up
		if (!checkStorefrontSetup()) {
			return;
		}

		uploadCancelled = false;

		final String uploadAlbumName = selectedAlbumName;
		final String uploadGroupName = selectedGroupName;

		Thread uploadThread = new Thread(new Runnable() {
			public void run() {
				try {
					// First, build an upload status page for the user
					buildUploadingPage();

					// Create the unique album id, if applicable
					String albumId = null;
					boolean isImageGroup = false;
					if (uploadAlbumName == null) {
						isImageGroup = true;
					}

					if (isEditExistingAlbum) {
						AlbumReview ae = findAlbumEntry(editAlbumName,
								editAlbumType);
						if (!WebAlbumConfig
								.canReuploadAlbum(userKey, ae.getRemoteAlbumId())) {
							return;
						}
						isImageGroup = ae.getAlbumType().equals(
								"lighttablegroup");
						albumId = ae.getRemoteAlbumId();
					} else {
						// Create a unique albumId for this album
						albumId = createAlbumId();
						// Store this album locally. The remote albumId is
						// stored here
						String localName = null;
						if (isImageGroup) {
							localName = uploadGroupName;
						} else {
							localName = uploadAlbumName;
						}
						String serverName = null;
						if (isImageGroup) {
							serverName = "lighttablegroup";
						} else {
							serverName = "mattedalbum";
						}
						storeAlbumState(localName, albumId, serverName);
					}

					// Call to store album settings
					String typeToUse = null;
					if (isImageGroup) {
						typeToUse = "lighttablegroup";
					} else {
						typeToUse = "mattedalbum";
					}
					saveAlbumSettings(albumId, typeToUse);

					// Upload album
					if (isImageGroup) {
						uploadImageGroupPages(uploadGroupName, albumId);
					} else {
						uploadAlbumPages(uploadAlbumName, albumId);
					}

					// Show a message that the upload was a success (as long as
					// the user didn't cancel the upload)!
					if (!uploadCancelled) {
						showUploadCompleteDialog();
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (!uploadCancelled) {
						showConnectionError(e.toString());
					}
				}
			}
		});

		uploadThread.start();
	}

	/***************************************************************************
	 * Displays message to user wehn upload is complete
	 */
	private void showUploadCompleteDialog() {
		final JDialog dialog = new JDialog(this.imageMain, "Upload Complete!");
		double[][] contSize = { { TableLayout.PREFERRED },
				{ TableLayout.PREFERRED, TableLayout.PREFERRED, 20 } };
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new TableLayout(contSize));
		String prompt = "<html><font size=4><b><p align=center>Your album upload "
				+ "was successful.</p></b><br><font size=3>You can view your "
				+ "uploaded album by going to your storefront homepage: <br><br>";
		contentPane.add(new JLabel(prompt, JLabel.CENTER), "0,0");
		String link = "http://www." + storefrontName + ".storefronts.example";
		HyperlinkLabel urlDisplay = new HyperlinkLabel(link, link);
		urlDisplay.setHorizontalAlignment(JLabel.CENTER);
		contentPane.add(urlDisplay, "0,1");

		dialog.pack();
		Dimension size = dialog.getSize();
		Point loc = DialogUtils.getCenteredLocation(size, getDialogBounds());
		dialog.setLocation(loc);
		dialog.setResizable(false);
		dialog.show();
	}

	/***************************************************************************
	 * Called from the 'next' button in the first setup step. The user will click
	 * this button after choosing the album or image group that they want to
	 * host.
	 */
	private void goToUploadSetup() {
		// First, check our radio button group to see if any selection was made
		if (radioGroup == null || radioGroup.getSelection() == null) {
			String message = "<html>You do not have any albums or image groups to upload. <br><br>"
					+ "To add a new album, go to 'View' on the main menu, <br>"
					+ "and select 'Album Builder'. Alternatively, you may choose <br>"
					+ "to upload an image group; to add image groups select <br>"
					+ "'Filing / Grouping', which is also located under 'View'.";
			boolean groupsExist = (imageGroups.size() > 0);
			if (groupsExist) {
				message = "<html>Please select an image group to host. <br><br>"
						+ "If you wish to add a new album, go to 'View' on the main <br>"
						+ "menu and select 'Album Builder'. Alternatively, you may choose <br>"
						+ "to upload an image group; to add image groups select <br>"
						+ "'Filing / Grouping', which is also located under 'View'.";
			}
			String title = (groupsExist ? "Select Group"
					: "No Albums or Groups to Upload");
			DialogUtils.showMessage(currentPanel, message, title,
					JOptionPane.WARNING_MESSAGE);

			// Redisplay the album selection page
			try {
				buildAlbumSelectionPage();
			} catch (IOException e) {
				e.printStackTrace();
				showConnectionError(e.toString());
			}

			return;
		}

		// Make sure that there are not more than 200 images in the selected
		// album.
		if (selectedAlbumName != null) {
			// First, we must load the selected album file
			AlbumPanel2 album = loadAlbumFile(selectedAlbumName);
			MatThumbnail thumbs = new MatThumbnail(thumbSize, album, false,
					false);
			ArrayList mats = thumbs.getMats();
			if (mats.size() > 200) {
				String message = "<html>You may not exceed 200 page sides per hosted design. Please"
						+ "<br>split your album design into multiple albums to proceed.";
				DialogUtils.showMessage(currentPanel, message, "Upload Limit Exceeded",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			if (mats.size() == 0) {
				String message = "<html>The selected album design does not have any mats. <p>"
						+ "Please add mats to this design or chose a different <p>design.";
				DialogUtils.showMessage(currentPanel, message, "No Mats in Album",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
		} else {
			// Get the group object so we know how many items it contains
			ImageGroup selectedGroup = imageMain.getCurrentProject()
					.findGroupByName(selectedGroupName);
			if (selectedGroup.getImageNames().size() > 200) {
				String message = "<html>You may not exceed 200 images per hosted design. Please"
						+ "<br>split your image group into groups of no more than <p>200 images.";
				DialogUtils.showMessage(currentPanel, message, "Upload Limit Exceeded",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			if (selectedGroup.getImageNames().size() == 0) {
				String message = "<html>There are no images in the selected Image Group. <p>"
						+ "Please add images to this group or choose a <p>different group.";
				DialogUtils.showMessage(currentPanel, message, "No Images in Group",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
		}

		try {
			this.buildUploadSetupPage(false, null, null, false);
		} catch (IOException e) {
			e.printStackTrace();
			showConnectionError(e.toString());
		}
	}

	/***************************************************************************
	 * This function takes no arguments. It simply creates a new album id for
	 * the album that will later be uploaded
	 * 
	 * @exception IOException
	 */
	private String createAlbumId() throws IOException {
		String albumId = String.valueOf(System.currentTimeMillis());

		// Check this against the server to make sure it is unique
		boolean isUnique = WebAlbumConfig.isAlbumIdAvailable(albumId);

		// Make sure the album id is unique
		while (!isUnique) {
			albumId = String.valueOf(System.currentTimeMillis());
			isUnique = WebAlbumConfig.isAlbumIdAvailable(albumId);
		}

		// Return a unique albumId
		return WebAlbumConfig.registerAlbumId(userKey, albumId);
	}

	/***************************************************************************
	 * This next function makes sure that the settings of the current call are
	 * updated on the server
	 * 
	 * @exception IOException
	 */
	public void saveAlbumSettings(String albumId, String albumType)
			throws IOException {
		// Store album title and password (if applicable)
		WebAlbumConfig.setAlbumValue(albumId, "groom_first_name", titleField
				.getText());
		if (!"".equals(passwordField.getText())) {
			WebAlbumConfig.setAlbumValue(albumId, "public", "private");
			WebAlbumConfig.setAlbumValue(albumId, "password", passwordField
					.getText());
		} else {
			WebAlbumConfig.setAlbumValue(albumId, "public", "public");
		}

		// Store album type
		if (albumType.equals("lighttablegroup")) {
			WebAlbumConfig.setAlbumOption(albumId, "album_type", "2");
		} else {
			WebAlbumConfig.setAlbumOption(albumId, "album_type", "1");
		}

		// Store if user can submit comments
		if (allowCommentsBox != null && allowCommentsBox.isSelected()) {
			WebAlbumConfig.setAlbumOption(albumId, "allow_comments", "yes");
		} else {
			WebAlbumConfig.setAlbumOption(albumId, "allow_comments", "no");
		}

		// Store if cover is uploaded
		if (prependCoverBox != null && prependCoverBox.isSelected()) {
			WebAlbumConfig.setAlbumOption(albumId, "prepend_cover", "yes");
		} else {
			WebAlbumConfig.setAlbumOption(albumId, "prepend_cover", "no");
		}
	}

	private void clearCachedFields() {
		allowCommentsBox = null;
		prependCoverBox = null;
		titleField = null;
		passwordField = null;
		cachedStepOnePanel = null;
	}

	/***************************************************************************
	 * Uploads the pages of the selected album design to the server one page at
	 * a time, retrying a page if the connection fails.
	 * 
	 * @param albumName
	 *            a <code>String</code> value
	 * @param albumId
	 *            a <code>String</code> value
	 * @exception Exception
	 */
	private void uploadAlbumPages(String albumName, String albumId)
			throws Exception {
		uploadCancelled = false;

		clearCachedFields();

		/** The photos that have already been uplaoded to the server */
		ArrayList photosDone = new ArrayList();

		// First, we must load the selected album file
		AlbumPanel2 album = loadAlbumFile(albumName);
		MatThumbnail thumbs = new MatThumbnail(thumbSize, album, false, false);
		MatThumbnail lowRes = new MatThumbnail(lowResSize, album, false, false);

		// Get the array of mats in the current album (we need the page #'s)
		ArrayList mats = thumbs.getMats();

		// Notify the user that we will start uploading each page of the album
		// design
		ProgressDialog2.ThreadDialog dlg = createUploadDialog();
		dlg.setVisible(true);

		// Set up the dialog to show progress for each page
		dlg.setMaximum(mats.size());
		// Show that this application is connecting to the server
		dlg.setMessage("Connecting...");
		dlg.setTitle("Uploading...");

		// First, we must find the upload folder on the server
		String uploadFolder = WebAlbumConfig.getUploadFolder(albumId,
				userKey, WebAlbumPreferences.getPw());

		// Upload each page of the album design at a time
		for (int ii = 0; ii < mats.size() && !uploadCancelled; ii++) {

			BufferedImage photo = null;
			BufferedImage lowResImage = null;
			photo = thumbs.render(ii);
			lowResImage = lowRes.render(ii);

			String photoName = new StringBuffer("mat").append(String.valueOf(ii))
					.append(".jpg").toString();
			try {
				// Upload the image to the appropriate upload folder
				WebAlbumConfig.uploadImage(photoName, lowResImage, "low_res",
						albumId, userKey, uploadFolder);
				WebAlbumConfig.uploadImage(photoName, photo, "thumb", albumId, userKey, uploadFolder);
				// Keep track of already uploaded photos... for naming tabs etc.
				photosDone.add(photoName);
				// Move forward in the upload dialog to show more progress
				dlg.setProgress(ii + 1);
				// Also, let the user know how many photos have been uploaded so
				// far
				dlg.setMessage(new StringBuffer("Uploaded ").append(ii + 1).append(" of ").append(
						mats.size()).toString());
			} catch (IOException e) {
				e.printStackTrace();
				// Keep trying if necessary
				dlg.setMessage("Disconnected... Retrying.");
				--ii;
			} finally {
				// Attempt in/directly to free up memory
				photo.flush();
				photo = null;
				lowResImage.flush();
				lowResImage = null;
				System.gc();
			}
		}

		// Exit the upload dialog
		dlg.dispose();

		// Finally, inform the server of the page order of the album design
		if (!uploadCancelled) {
			WebAlbumConfig.setPageOrder(albumId, photosDone);
		}
	}

	/***************************************************************************
	 * Uploads pages of an image group to the internet.
	 * 
	 * @param groupName
	 *            the name of selected group
	 * @param albumId
	 *            the remote album name of this album
	 * @exception IOException
	 */
	private void uploadImageGroupPages(String groupName, String albumId)
			throws IOException {
		uploadCancelled = false;

		boolean addCover = prependCoverBox.isSelected();

		clearCachedFields();

		CoverPage cover = null;
		/** high res BufferedImage */
		BufferedImage coverLowResBI = null;
		/** thumbnail BufferedImage */
		BufferedImage coverThumbRezBI = null;

		Dimension lowSize = new Dimension(lowResSize, lowResSize);
		Dimension thumbSize = new Dimension(AlbumDesignHosting.thumbSize,
				AlbumDesignHosting.thumbSize);
		if (addCover) {
			cover = new CoverPage(null, null, lowSize, lowSize, Color.black,
					Color.white, (int) (lowSize.getWidth() * 0.12));
			CoverPage coverThumb = new CoverPage(null, null, thumbSize,
					thumbSize, Color.black, Color.white,
					(int) (thumbSize.getWidth() * 0.12));

			// create BufferedImages from the AWT Components
			coverLowResBI = new BufferedImage(lowSize.width, lowSize.height,
					BufferedImage.TYPE_INT_RGB);
			coverThumbRezBI = new BufferedImage(thumbSize.width,
					thumbSize.height, BufferedImage.TYPE_INT_RGB);

			Graphics2D coverLowResGC = coverLowResBI.createGraphics();
			Graphics2D coverThumbRezGC = coverThumbRezBI.createGraphics();
			Rectangle fillLowResRect = new Rectangle(0, 0, lowSize.width,
					lowSize.height);
			Rectangle fillThumbRect = new Rectangle(0, 0, thumbSize.width,
					thumbSize.height);

			coverLowResGC.setColor(Color.black);
			coverLowResGC.fill(fillLowResRect);
			cover.paintCover(coverLowResGC);
			coverLowResGC.dispose();

			coverThumbRezGC.setColor(Color.black);
			coverThumbRezGC.fill(fillThumbRect);
			coverThumb.paintCover(coverThumbRezGC);
			coverThumbRezGC.dispose();
		}

		/** The photos that have already been uplaoded to the server */
		ArrayList photosDone = new ArrayList();

		// Get the list of photos selected
		ImageGroup selectedGroup = imageMain.getCurrentProject()
				.findGroupByName(groupName);
		ArrayList imageNames = selectedGroup.getImageNames();
		ArrayList images = new ArrayList();
		Iterator imageIter = imageNames.iterator();
		while (imageIter.hasNext()) {
			String key = (String) imageIter.next();
			images.add(imageMain.getCurrentProject().getImageByKey(key));
		}

		ArrayList panoramaPics = new ArrayList();
		ArrayList photosToUpload = new ArrayList();
		if (panoramaBox.isSelected()) {
			panoramaPics = selectPanoramas(images);
			Iterator<ImageItem> itx = images.iterator();
			while (itx.hasNext()) {
				photosToUpload.add(itx.next().getKey());
			}
		}

		// Notify the user that we will start uploading each page of the album
		// design
		ProgressDialog2.ThreadDialog dlg = createUploadDialog();
		dlg.setVisible(true);

		// Set up the dialog to show progress for each page
		dlg.setMaximum(images.size());
		// Show that this application is connecting to the server
		dlg.setMessage("Connecting...");
		dlg.setTitle("Uploading...");

		// First, we must find the upload folder on the server
		String uploadFolder = WebAlbumConfig.getUploadFolder(albumId,
				userKey, WebAlbumPreferences.getPw());

		if (coverLowResBI != null && coverThumbRezBI != null) {
			// Upload the cover photo
			boolean coverDone = false;
			while (!coverDone && !uploadCancelled) {
				try {
					WebAlbumConfig.uploadImage("cover.jpg", coverLowResBI, "low_res",
							albumId, userKey, uploadFolder);
					WebAlbumConfig.uploadImage("cover.jpg", coverThumbRezBI, "thumb",
							albumId, userKey, uploadFolder);
					photosDone.add("cover.jpg");
					coverDone = true;
				} catch (IOException e) {
					e.printStackTrace();
					// Keep trying if necessary
					dlg.setMessage("Disconnected... Retrying.");
				}
			}
		}

		// Upload each selected photo at a time
		for (int ii = 0; ii < images.size() && !uploadCancelled; ii++) {

			ImageItem photo = (ImageItem) images.get(ii);

			if (panoramaPics.contains(photo)) {
				try {
					uploadPanoramaPages(photo, photosDone, photosToUpload,
							albumId, uploadFolder);
					// Move forward in the upload dialog to show more progress
					dlg.setProgress(ii + 1);
					// Also, let the user know how many photos have been
					// uploaded so far
					dlg.setMessage(new StringBuffer("Uploaded ").append(ii + 1).append(" of ").append(
							images.size()).toString());
				} catch (IOException e) {
					e.printStackTrace();
					// Keep trying if necessary
					dlg.setMessage("Disconnected... Retrying.");
					--ii;
				}
				continue;
			}

			BufferedImage photoImage = photo.getHighResImage();

			double scale = 1.0;
			if (photoImage.getWidth() >= photoImage.getHeight()) {
				scale = (double) lowResSize / (double) photoImage.getWidth();
			} else {
				scale = (double) lowResSize / (double) photoImage.getHeight();
			}

			BufferedImage scaled = ImageScaler.scale(photoImage, scale);
			try {
				WebAlbumConfig.uploadImage(photo.getName(), scaled, "low_res",
						albumId, userKey, uploadFolder);
				WebAlbumConfig.uploadImage(photo.getName(), photo.getThumbnail(), "thumb",
						albumId, userKey, uploadFolder);
				// Keep track of already uploaded photos... for naming tabs
				// etc.
				photosDone.add(photo.getName());
				// Move forward in the upload dialog to show more progress
				dlg.setProgress(ii + 1);
				// Also, let the user know how many photos have been uploaded so
				// far
				dlg.setMessage(new StringBuffer("Uploaded ").append(ii + 1).append(" of ").append(
						images.size()).toString());
			} catch (IOException e) {
				e.printStackTrace();
				// Keep trying if necessary
				dlg.setMessage("Disconnected... Retrying.");
				--ii;
			}
		}

		// Exit the upload dialog
		dlg.dispose();

		// Finally, inform the server of the page order of the album design
		if (!uploadCancelled) {
			WebAlbumConfig.setPageOrder(albumId, photosDone);
		}
	}

	/***************************************************************************
	 * Upload a two-page panoramic photo
	 * 
	 * @param photo
	 *            a <code>ImageItem</code> value
	 * @param photosDone
	 *            an <code>ArrayList</code> value of photos that have already
	 *            been uploaded to the web.
	 * @param photosToUpload
	 *            an <code>ArrayList</code> value of all photo names used in
	 *            this upload.
	 * @param albumId
	 *            the remote album id
	 * @param uploadFolder
	 *            the upload folder on the server
	 * @exception IOException
	 */
	private void uploadPanoramaPages(ImageItem photo, ArrayList photosDone,
			ArrayList photosToUpload, String albumId, String uploadFolder)
			throws IOException {
		double scale = 1.0;
		double scaleThumbRes = 1.0;

		// Render the image in full res
		BufferedImage image = photo.getHighResImage();

		// Split the image into its left and right halves
		Rectangle subFrame = new Rectangle(0, 0, (int) Math.ceil((double) image
				.getWidth() / (double) 2), image.getHeight());
		BufferedImage image1 = ImageScaler.crop(image, subFrame);
		subFrame = new Rectangle(image.getWidth() / 2, 0, (int) Math
				.floor((double) image.getWidth() / (double) 2), image
				.getHeight());
		BufferedImage image2 = ImageScaler.crop(image, subFrame);

		if (image1.getWidth() >= image1.getHeight()) {
			scale = (double) lowResSize / (double) image1.getWidth();
		} else {
			scale = (double) lowResSize / (double) image1.getHeight();
		}
		BufferedImage scaled1 = ImageScaler.scale(image1, scale);
		BufferedImage scaled2 = ImageScaler.scale(image2, scale);

		// Figure out what name we should use for the two parts
		String[] names = reserveSplitNames(photo.getName(), photosToUpload);

		WebAlbumConfig.uploadImage(names[0], scaled1, "low_res", albumId, userKey, uploadFolder);
		WebAlbumConfig.uploadImage(names[1], scaled2, "low_res", albumId, userKey, uploadFolder);

		if (scaled1.getWidth() >= scaled1.getHeight()) {
			scaleThumbRes = (double) thumbSize / (double) scaled1.getWidth();
		} else {
			scaleThumbRes = (double) thumbSize / (double) scaled1.getHeight();
		}

		BufferedImage thumbScaled1 = ImageScaler.scale(scaled1,
				scaleThumbRes);
		BufferedImage thumbScaled2 = ImageScaler.scale(scaled2,
				scaleThumbRes);

		// Upload thumbnail resolution versions
		WebAlbumConfig
				.uploadImage(names[0], thumbScaled1, "thumb", albumId, userKey, uploadFolder);
		WebAlbumConfig
				.uploadImage(names[1], thumbScaled2, "thumb", albumId, userKey, uploadFolder);

		// Keep track... for naming tabs etc.
		photosDone.add(names[0]);
		photosDone.add(names[1]);
	}

	/***************************************************************************
	 * Reserves two unused names in the <code>photosToUpload</code> list of
	 * photos.
	 * 
	 * @param arrayList
	 *            a <code>ArrayList</code> value of all the photos that are
	 *            going to be used in this upload
	 * @return the two reserved names
	 */
	private String[] reserveSplitNames(String fileName, ArrayList arrayList) {
		String name1 = null;
		String name2 = null;
		int ii = 1;
		while (arrayList.contains(fileName + "_s" + ii)) {
			ii++;
		}
		name1 = fileName + "_s" + ii;
		arrayList.add(name1);
		ii++;
		while (arrayList.contains(fileName + "_s" + ii)) {
			ii++;
		}
		name2 = fileName + "_s" + ii;
		arrayList.add(name2);

		return new String[] { name1, name2 };
	}

	/***************************************************************************
	 * Allows the user to select panoramas to upload
	 * 
	 * @param images
	 *            an <code>ArrayList</code> value
	 * @return the panoramic images checked by user in selection
	 */
	private ArrayList selectPanoramas(ArrayList images) {
		ArrayList retList = new ArrayList();

		final JDialog dialog = new JDialog(this.imageMain, "Select Panoramas",
				true);

		TableLayoutPanel parentBoxPanel = new TableLayoutPanel(new FlowLayout(
				FlowLayout.CENTER, 10, 10));
		parentBoxPanel.setScrollIncrement(50);
		parentBoxPanel.setBackground(Color.white);
		int flowPanelHeight = 10;
		ArrayList imPanels = new ArrayList();

		// Add a panel for each image of the group
		for (Iterator i = images.iterator(); i.hasNext();) {
			ImageItem item = (ImageItem) i.next();
			ImageSelectPanel onePhoto = new ImageSelectPanel(item);
			imPanels.add(onePhoto);
			parentBoxPanel.add(onePhoto);
			flowPanelHeight += onePhoto.getPreferredSize().height + 10;
		}
		if (images.size() % 2 != 0) {
			flowPanelHeight += 147;
		}
		parentBoxPanel.setPreferredSize(new Dimension(380, (int) Math
				.ceil(flowPanelHeight / 2)));

		double[][] contPanelSize = { { 5, TableLayout.FILL, 5 },
				{ 10, 25, 10, TableLayout.FILL, 10, 28, 10 } };
		Container contPanel = dialog.getContentPane();
		contPanel.setLayout(new TableLayout(contPanelSize));

		contPanel.add(new JLabel("<html><font size=4>"
				+ "Please check the images that are panoramas."),
				"1,1");
		JScrollPane cPane = new JScrollPane(parentBoxPanel);
		contPanel.add(cPane, "1,3");

		JButton completeButton = new JButton("OK");
		completeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				dialog.dispose();
			}
		});
		double[][] buttonPanelSize = { { 0.5, TableLayout.PREFERRED, 0.5 },
				{ TableLayout.FILL } };
		JPanel bottomPanel = new JPanel(new TableLayout(buttonPanelSize));
		bottomPanel.add(completeButton, "1,0");
		contPanel.add(bottomPanel, "1,5");

		dialog.setSize(420, 420);
		Point loc = DialogUtils.getCenteredLocation(dialog.getSize(), getDialogBounds());
		dialog.setLocation(loc);

		dialog.show();

		for (Iterator i = imPanels.iterator(); i.hasNext();) {
			ImageSelectPanel panel = (ImageSelectPanel) i.next();
			if (panel.isChecked()) {
				retList.add(panel.getPhoto());
			}
		}

		return retList;
	}

	/***************************************************************************
	 * Collects the storefront name for the photographer. If necessary, the user
	 * will be asked to set up a personalized storefront first...
	 * 
	 * @return true if the upload may go on
	 */
	private boolean checkStorefrontSetup() {
		try {
			// Check that the photographer has a personalized homepage setup
			ArrayList store = WebAlbumConfig.getStorefrontAddress(userKey);
			if (!"accept".equals(store.get(0))) {
				// Tell the user what is up
				String prompt = "<html>We have detected that you have not yet chosen a web "
						+ "<p>address for your Pictora Storefront Homepage. Your <p>"
						+ "Storefront Homepage is where your album designs will <p>"
						+ "be hosted so your customer can find them. Please use <p>"
						+ "the following screen to setup your Storefront Homepage.";

				Object[] options = { "Continue" };
				JOptionPane.showOptionDialog(currentPanel, prompt,
						"Setup Storefront Homepage",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.INFORMATION_MESSAGE, null, options,
						options[0]);

				// Now, let's set up their personalized homepage
				AccountDialog dlg = new AccountDialog(imageMain,
						getDialogBounds(),
						"partial_process_choose_storefront_homepage", false);
				dlg.getProcess().start();

				// Load whether the photographer accepted the offer again.
				store = WebAlbumConfig.getStorefrontAddress(userKey);
				if (!"accept".equals(store.get(0))) {
					// If the photographer doesnt want to accept the storefront
					// any further)
					return false;
				}
			}

			// Retrieve their storefront name.
			this.storefrontName = (String) store.get(1);

			// If we are here... Check status of whether this account is valid
			// to upload
			boolean valid = ((isFreeTrial) ? true : WebAlbumConfig
					.hasActiveAccount(userKey));
			if (valid) {
				return true;
			}
			buildPaymentSetupPage();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			showConnectionError(e.toString());
			return true;
		}
	}

	/***************************************************************************
	 * Redirect the user to the web page to set up the hosting payment
	 */
	private void startPaymentCheck() {
		String login = "?r=" + userKey + "&q="
				+ WebAlbumPreferences.getPw();
		String url = WebAlbumConfig.serverUrl + "hosting/registration/" + login;
		BrowserLauncher.open(url);

		Thread checkThread = new Thread(new Runnable() {
			public void run() {
				int fails = 0;
				boolean valid = false;
				/*
				 * Check with the server every 2 seconds until the account has
				 * been set up
				 */
				while (!valid) {
					try {
						valid = WebAlbumConfig.hasActiveAccount(userKey);
					} catch (IOException e) {
						e.printStackTrace();
						String message = "<html>There was an error connecting to the Pictora server "
								+ "<p>to check your registration. Do you want to continue "
								+ "<p>trying or cancel?";
						Object[] options = { "Continue", "Cancel" };
						int done = JOptionPane.showOptionDialog(currentPanel,
								message, "Trouble Connecting",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE, null, options,
								options[0]);
						if (done == 1) {
							return;
						}
					}

					try {
						Thread.sleep(2 * 1000);
					} catch (Exception ex) {
						System.err
								.println("Could not sleep while checking for album design payment");
					}
					if (fails == 3) {
						buildPaymentRetryPage();
					}
					fails++;
				}

				if (valid) {
					buildPaymentSuccessPage();
				}
			}
		});

		checkThread.start();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// GENERIC USER DIALOGS
	// ///////////////////////////////////////////////////////////////////////////

	/***************************************************************************
	 * Displays a generic connection error screen
	 */
	private void showConnectionError(String error) {
		String message = "<html>There was a problem connecting to the Pictora "
				+ "<p>server. Please wait a few seconds and try again. If"
				+ "<p>this problem persists please report the follow error "
				+ "<p>to Pictora:<p><p>" + error;
		Component parent = null;
		if (currentPanel.isVisible()) {
			parent = currentPanel;
		} else {
			parent = imageMain;
		}
		DialogUtils.showMessage(parent, message, "Connection Error",
				JOptionPane.ERROR_MESSAGE);
	}

	/***************************************************************************
	 * Returns the rectangle of the the current panel
	 * 
	 * @return a <code>Rectangle</code> value
	 */
	public Rectangle getDialogBounds() {
		try {
			Point panelLoc = currentPanel.getLocationOnScreen();
			Rectangle panelBounds = currentPanel.getBounds();
			panelBounds = new Rectangle(panelLoc.x, panelLoc.y,
					panelBounds.width, panelBounds.height);
			return panelBounds;
		} catch (Exception e) {
			e.printStackTrace();
			return imageMain.getBounds();
		}
	}

	/***************************************************************************
	 * Added locally to webalbum store the user previously uploaded this local
	 * name.
	 * 
	 * @param localAlbumName
	 *            the local name of this album
	 * @param remoteAlbumId
	 *            the remote name of this album
	 * @param type
	 *            album type (mattedalbum or lighttablegroup)
	 */
	private void storeAlbumState(String localAlbumName, String remoteAlbumId,
			String type) {
		this.webAlbumStore.addAlbumEntry(localAlbumName, remoteAlbumId, type);
		this.webAlbumStore.save();
	}

	/***************************************************************************
	 * Called when the image groups of the project change; refreshes the album
	 * selection page if it is shown.
	 * 
	 * @param project
	 *            a <code>ImageProject</code> value
	 */
	public void onProjectChanged(ImageProject project) {
		// Setup the image groups that will be uploaded
		imageGroups = loadImageGroups();

		if (currentPanel != this.cachedStepOnePanel) {
			this.cachedStepOnePanel = null;
			return;
		}
		this.cachedStepOnePanel = null;
		try {
			buildAlbumSelectionPage();
		} catch (IOException e) {
			e.printStackTrace();
			showConnectionError(e.toString());
		}
	}

	/**
	 * <code>loadImageGroups</code> load the image groups of the current project
	 * @return <code>ArrayList</code> a list of image groups
	 */
	private ArrayList loadImageGroups() {
		// Setup the image groups that will be uploaded
		ImageProject project = imageMain.getCurrentProject();
		Object[] groups = project.getGroupsWithUngrouped();
		ArrayList tempGroups = new ArrayList();

		for (int ii = 0; ii < groups.length; ii++) {
			if (!"Ungrouped"
					.equalsIgnoreCase(((ImageGroup) groups[ii]).getName())) {
				tempGroups.add(groups[ii]);
			}
		}

		if (project.getCompositeGroup().getImageNames().size() > 0) {
			tempGroups.add(project.getCompositeGroup());
		}

		return tempGroups;
	}

	/***************************************************************************
	 * Called when an album is saved; refreshes the album selection page if it
	 * is shown.
	 * 
	 * @param albumName
	 *            a <code>String</code> value
	 */
	public void onAlbumSaved(String albumName) {
		// reset the select event array, since album names have changed
		this.loadAlbumNames();

		if (currentPanel != this.cachedStepOnePanel) {
			this.cachedStepOnePanel = null;
			return;
		}
		this.cachedStepOnePanel = null;
		try {
			buildAlbumSelectionPage();
		} catch (IOException e) {
			e.printStackTrace();
			showConnectionError(e.toString());
		}
	}

	/***************************************************************************
	 * Called when an album design is deleted; refreshes the album selection
	 * page if it is shown.
	 * 
	 * @param albumName
	 *            the album name within the project
	 */
	public void onAlbumDeleted(String albumName) {
		// reset the select event array, since album names have changed
		this.loadAlbumNames();

		if (currentPanel != this.cachedStepOnePanel) {
			this.cachedStepOnePanel = null;
			return;
		}
		this.cachedStepOnePanel = null;
		try {
			buildAlbumSelectionPage();
		} catch (IOException e) {
			e.printStackTrace();
			showConnectionError(e.toString());
		}
	}

	/***************************************************************************
	 * Loads the album design file of the given album name
	 * 
	 * @param albumName
	 *            choosen name from drop down list
	 * @return <code>AlbumPanel2</code> album selected by user
	 */
	private AlbumPanel2 loadAlbumFile(String albumName) {

		String filePath = albumNames.get(albumName) + ".album";
		File albumFile = new File(filePath);
		Map map = AlbumStorage.loadAlbumPreferences(albumFile);
		AlbumPanel2 album = new AlbumPanel2(map, imageMain, albumFile, false);
		return album;
	}

	/***************************************************************************
	 * Loads names of all the albums for this project
	 */
	private void loadAlbumNames() {
		Object[] items = AlbumStorage.loadAlbumNames(imageMain
				.getCurrentProject());
		albumNames = new HashMap((Hashtable) items[1]);
	}

	/**
	 * Creates the upload progress dialog. Closing it asks the user whether the
	 * upload should be cancelled.
	 * 
	 * @return a <code>ProgressDialog2.ThreadDialog</code> value
	 */
	private ProgressDialog2.ThreadDialog createUploadDialog() {

		ProgressDialog2.ThreadDialog uploadDialog = new ProgressDialog2.ThreadDialog(imageMain, 100, getDialogBounds(), false);

		uploadDialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

		uploadDialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent winevt) {
				try {
					SwingUtilities
							.invokeLater(new Runnable() {
								public void run() {
									// Cancel the upload
									String message = "<html><b>Do you want to cancel this upload?";
									Object[] options = { "Cancel Upload",
											"Continue" };
									int done = JOptionPane.showOptionDialog(
											uploadDialog, message,
											"Cancel Upload?",
											JOptionPane.OK_CANCEL_OPTION,
											JOptionPane.WARNING_MESSAGE,
											null, options, options[1]);
									if (done == JOptionPane.OK_OPTION) {
										uploadCancelled = true;
										uploadDialog.setVisible(false);
									}
								}
							});
				} catch (Exception e) {
					System.err.println("COULD NOT WAIT " + e);
				}
			}
		});

		uploadDialog.setCancelEnabled(true);

		return uploadDialog;
	}

	/**
	 * Extends a users album for more time on the server
	 * 
	 * @exception IOException
	 */
	private void submitAlbumExtension() throws IOException {
		// get current deactivation time
		int current = Integer.valueOf(WebAlbumConfig.getAlbumValue(
				selectedEntry.getRemoteAlbumId(),
				"deactivate"));
		System.out
				.println("AlbumDesignHosting.extendAlbum(), current time: "
						+ current);
		// add the selected number of weeks
		long expireTime = current + (604800 * (durationBox.getSelectedIndex() + 1));
		System.out
				.println("AlbumDesignHosting.extendAlbum(), expire time: "
						+ expireTime);
		// Submit modified time back up
		boolean modify = WebAlbumConfig.setAlbumValue(selectedEntry.getRemoteAlbumId(),
				"deactivate", String.valueOf(expireTime));
		String duration = (String) durationBox.getSelectedItem();
		// if false, prompt with alert
		if (modify) {
			extendDialog.dispose();
			extendDialog = null;
			String message = new StringBuffer("<html>Your album design has been extended ").append(
					duration).append(".").toString();
			DialogUtils.showMessage(this, message,"Album Duration Extended", JOptionPane.INFORMATION_MESSAGE);
		} else {
			extendDialog.dispose();
			extendDialog = null;
			String message = "<html>There was a problem extending your album design.<p>Please try again later.";
			DialogUtils.showMessage(this, message, "Album Extension Failed", JOptionPane.WARNING_MESSAGE);
		}
	}

	/***************************************************************************
	 * Displays the hosting legal agreement to the user
	 */
	private void showLegalAgreement() {
		// Browser for the legal agreement
		final JDialog dialog = new JDialog(this.imageMain,
				"Pictora Legal Agreement", true);
		JEditorPane browser = null;
		try {
			browser = new JEditorPane(WebAlbumConfig.serverUrl + "hosting/legal_agreement.html");
		} catch (IOException e) {
			String message = "<html>There was an error retreving the legal agreement from "
					+ "<p>the Pictora server. Please try again. If the problem "
					+ "<p>persists please report the following error to Pictora: "
					+ "<p><p>" + e.toString();
			showServerError(message);
			return;
		}
		browser.setEditable(false);

		JScrollPane scrollPane = new JScrollPane(browser);

		dialog.getContentPane().add(scrollPane);
		dialog.setSize(550, 500);
		Point loc = DialogUtils.getCenteredLocation(dialog.getSize(), getDialogBounds());
		dialog.setLocation(loc);
		dialog.show();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// RESPOND TO ACTIONS TAKEN BY CUSTOMER
	// ///////////////////////////////////////////////////////////////////////////

	/***************************************************************************
	 * Monitors events that the user creates like pressing the < Next button or
	 * selecting albums, etc. On a connection problem the user may retry.
	 */
	public void actionPerformed(ActionEvent e) {
		boolean done = false;

		while (!done) {
			try {
				dispatchAction(e);
				done = true;
			} catch (IOException ex) {
				String message = "<html>There was a problem connecting to the Pictora "
						+ "server <p><p>"
						+ ex.toString()
						+ "<p><p>"
						+ "Do you want to try again?";
				Object[] options = { "Cancel", "Try Again" };
				int result = JOptionPane.showOptionDialog(this.imageMain,
						message, "Trouble Connecting",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE, null, options, options[1]);
				if (result == 0) {
					done = true;
					this.repaint();
				}
			}
		}
	}

	/**
	 * 
	 * <code>dispatchAction</code> finds the <code>ActionEvent</code> that will be
	 * dispatched
	 * @param e <code>e</code> <code>ActionEvent</code> 
	 * @exception IOException
	 */
	private void dispatchAction(ActionEvent e) throws IOException {
		String action = e.getActionCommand();

		if (action == null) {
			return;
		}

		if (action.equals("hostnewalbumdesign")) {
			buildAlbumSelectionPage();
		} else if (action.equals("updateexistingalbumdesign")) {
			String name = ((Component) e.getSource()).getName();
			this.selectedAlbumName = name;
			this.selectedGroupName = null;
			editExistingAlbum(name, "mattedalbum");
		} else if (action.equals("updateexistingalbumdesign_grouptype")) {
			String name = ((Component) e.getSource()).getName();
			this.selectedAlbumName = null;
			this.selectedGroupName = name;
			editExistingAlbum(name, "lighttablegroup");
		} else if (action.equals("extendexistingalbumdesign")) {
			String name = ((Component) e.getSource()).getName();
			this.selectedAlbumName = name;
			this.selectedGroupName = null;
			showExtendDialog(name, "mattedalbum");
		} else if (action.equals("extendexistingalbumdesign_grouptype")) {
			String name = ((Component) e.getSource()).getName();
			this.selectedAlbumName = null;
			this.selectedGroupName = name;
			showExtendDialog(name, "lighttablegroup");
		} else if (action.equals("deleteexistingalbumdesign")) {
			String name = ((Component) e.getSource()).getName();
			this.selectedAlbumName = name;
			this.selectedGroupName = null;
			deleteExistingAlbum(name, "mattedalbum");
		} else if (action.equals("deleteexistingalbumdesign_grouptype")) {
			String name = ((Component) e.getSource()).getName();
			this.selectedAlbumName = null;
			this.selectedGroupName = name;
			deleteExistingAlbum(name, "lighttablegroup");
		} else if (action.equals("cancelalbumextension")) {
			extendDialog.dispose();
			extendDialog = null;
		} else if (action.equals("submittedalbumextension")) {
			submitAlbumExtension();
		} else if (action.equals("backwelcome")) {
			pageController.showHomePage();
		} else if (action.equals("backstep1")) {
			buildHomePage();
		} else if (action.equals("albumselected")) {
			this.selectedAlbumName = ((Component) e.getSource()).getName();
			this.selectedGroupName = null;
		} else if (action.equals("groupselected")) {
			this.selectedGroupName = ((Component) e.getSource()).getName();
			this.selectedAlbumName = null;
		} else if (action.equals("ontostep2")) {
			this.goToUploadSetup();
		} else if (action.equals("viewcustomerfeedback")) {
			String name = ((Component) e.getSource()).getName();
			showCustomerComments(name, "mattedalbum");
		} else if (action.equals("viewcustomerfeedback_grouptype")) {
			String name = ((Component) e.getSource()).getName();
			showCustomerComments(name, "lighttablegroup");
		} else if (action.equals("registrationsuccess")) {
			startUpload(false, null, null);
		} else if (action.equals("ontouploadalbum")) {
			startUpload(false, null, null);
		} else if (action.equals("ontoREuploadalbum")) {
			startUpload(
					true,
					((Component) e.getSource()).getName(),
					"mattedalbum");
		} else if (action.equals("ontoREuploadgroup")) {
			startUpload(true, ((Component) e.getSource()).getName(),
					"lighttablegroup");
		} else if (action.equals("backstep2")) {
			this.buildAlbumSelectionPage();
		} else if (action.equals("returntomainpage")) {
			this.pageController.showHomePage();
		} else if (action.equals("backalbumaccountsetup")) {
			this.buildUploadSetupPage(resumeFlag, resumeAlbumId,
					resumeGroupType, true);
		} else if (action.equals("albumaccountsetupcontinue")) {
			this.startPaymentCheck();
		} else if (action.equals("showlegalagreement")) {
			showLegalAgreement();
		} else if (action.equals("editsettings")) {
			showSettingsPanel();
		}
	}

	/***************************************************************************
	 * Switches menu control to the 'Album Review Settings' panel.
	 */
	private void showSettingsPanel() {
		removeAll();
		WebAlbumBrowserPanel browserPanel = new WebAlbumBrowserPanel(
				this.pageController,
				WebAlbumConfig.getBrowserPage(112),
				new ArrayList());

		double[][] mainPanelSize = { { 5, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10 },
				{ 5, TableLayout.PREFERRED, 0, TableLayout.FILL, 5 } };
		this.setLayout(new TableLayout(mainPanelSize));

		// ///// BACK BUTTON
		JButton backButton = new JButton(
				"<html><font size=4>&lt;&nbsp;Back to Album Design Hosting");
		backButton.addActionListener(this);
		backButton.setActionCommand("backstep1");
		add(backButton, "1,1");
		add(browserPanel, "1,3,5,3");

		invalidate();
		validate();
		this.repaint();
	}

	/**
	 * Finds the active hosted entry of the given local album
	 * @param localAlbumName  albumname user has picked
	 * @param type  type of file (image or album)
	 * @return the matching entry, or null if none is active
	 * @exception IOException
	 */
	private AlbumReview findAlbumEntry(String localAlbumName, String type)
			throws IOException {
		AlbumReview ae = null;

		// See if this album has already been uploaded, get an instance of it if
		// so
		ArrayList entries = webAlbumStore.getAlbumEntries();
		Iterator it = entries.iterator();
		AlbumReview entry = null;
		while (it.hasNext()) {
			entry = (AlbumReview) it.next();
			if (localAlbumName.equals(entry.getLocalAlbumName())
					&& type
							.equals(entry.getAlbumType())) {
				String remoteStatus = WebAlbumConfig
						.getAlbumValue(entry.getRemoteAlbumId(), "status");
				if (!"active".equals(remoteStatus)) {
					continue;
				}
				ae = entry;
				break;
			}
		}
		return ae;
	}

	/**
	 * <code>editExistingAlbum</code> allows user to edit passwords, name, etc for
	 * a previously uploaded album.
	 * @param albumName current album name
	 * @param type the type of file (image or mat album)
	 * @exception IOException
	 */
	private void editExistingAlbum(String albumName, String type)
			throws IOException {
		AlbumReview ae = this.findAlbumEntry(albumName, type);
		if (ae == null) {
			String message = "<html>This online album has expired. Please upload "
					+ "<p>the album again using the \"Host a new design\" "
					+ "<p>button.";
			DialogUtils.showMessage(this, message, "Album No Longer Exists",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		this.buildUploadSetupPage(true, albumName, type, false);
	}

	/**
	 * <code>showExtendDialog</code> displays the dialog box that contains a drop
	 * down list for extending a users album time. Contacts the server after
	 * user clicks 'submit'
	 * @param albumName  name that user selected
	 * @param type -- if it is a image or matted album
	 * @exception IOException
	 */
	private void showExtendDialog(String albumName, String type)
			throws IOException {
		selectedEntry = findAlbumEntry(albumName, type);
		if (selectedEntry == null) {
			String message = "<html>This online album has expired. Please upload "
					+ "<p>the album again using the \"Host a new design\" "
					+ "<p>button.";
			DialogUtils.showMessage(this, message, "Album No Longer Exists",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		// set up dialog box
		extendDialog = new JDialog(this.imageMain, "Extend Album Design", true);

		double[][] topSize = { { 15, TableLayout.PREFERRED, 15 },
				{ 15, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 25,
						TableLayout.PREFERRED, 15 } };
		JPanel topPanel = new JPanel(new TableLayout(topSize));

		// dialog text
		String message = "<html>Select the amount of addition time that you would like to extend"
				+ "<p>your album. To cancel this extention, press 'Cancel' below.";
		topPanel.add(new JLabel(message), "1,1");

		// var for holding the drop down list
		double[][] dropDownSize = { { TableLayout.FILL, TableLayout.PREFERRED,
				TableLayout.FILL }, { TableLayout.PREFERRED } };

		JPanel dropDownPanel = new JPanel(new TableLayout(dropDownSize));
		dropDownPanel.add(durationBox, "1,0");
		topPanel.add(dropDownPanel, "1,3");

		double[][] submitSize = { { TableLayout.FILL, TableLayout.PREFERRED, 40,
				TableLayout.PREFERRED, TableLayout.FILL }, { TableLayout.PREFERRED } };
		JPanel submitPanel = new JPanel(new TableLayout(submitSize));

		JButton cancel = new JButton("Cancel");
		cancel.setActionCommand("cancelalbumextension");
		cancel.addActionListener(this);
		submitPanel.add(cancel, "1,0");

		JButton submit = new JButton("Extend Album");
		submit.setActionCommand("submittedalbumextension");
		submit.addActionListener(this);
		submitPanel.add(submit, "3,0");

		topPanel.add(submitPanel, "1,5");
		extendDialog.getContentPane().add(topPanel);

		extendDialog.pack();
		Dimension size = extendDialog.getSize();
		Point loc = DialogUtils.getCenteredLocation(size, getDialogBounds());
		extendDialog.setLocation(loc);

		// show_dialog loop
		extendDialog.show();
	}

	/**
	 * <code>deleteExistingAlbum</code> manges the dialog the user sees when they
	 * delete an album
	 * @param albumName -- the name of the album deleted
	 * @param type -- if it was an image album or mat album
	 * @exception IOException
	 */
	private void deleteExistingAlbum(String albumName, String type)
			throws IOException {
		selectedEntry = this.findAlbumEntry(albumName, type);
		if (selectedEntry == null) {
			String message = "<html>This online album has expired. Please upload "
					+ "<p>the album again using the \"Host a new design\" "
					+ "<p>button.";
			DialogUtils.showMessage(this, message, "Album No Longer Exists",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		String prompt = "<html>Are you sure you want to delete this album design review from"
				+ "<p>the internet? If you do this, the album will no longer be available"
				+ "<p>to your customers, and they will not be able to submit comments.";
		Object[] options = { "Delete", "Cancel" };
		int done = JOptionPane.showOptionDialog(this, prompt,
				"Delete Album Design?", JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options, options[1]);
		if (done == JOptionPane.OK_OPTION) {

			// deactivate the album as of now
			String time = String.valueOf(System.currentTimeMillis()
					/ 1000 - 1);

			// mark the album expired on the server
			boolean status = WebAlbumConfig.setAlbumValue(
					selectedEntry.getRemoteAlbumId(), "status", "expired");
			boolean modify = WebAlbumConfig.setAlbumValue(
					selectedEntry.getRemoteAlbumId(), "deactivate", time);

			// if false show error message
			if (status && modify) {
				ArrayList entries = webAlbumStore.getAlbumEntries();
				entries.remove(this.selectedEntry);
				webAlbumStore.save();
				prompt = "<html>Your album design has been removed.";
				DialogUtils.showMessage(this, prompt, "Album Deleted",
						JOptionPane.INFORMATION_MESSAGE);
				buildHomePage();
			} else {
				prompt = "<html>There was a problem removing your album design.<p>Please try again later.";
				DialogUtils.showMessage(this, prompt, "Album Deletion Failed",
						JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * <code>showCustomerComments</code> displays the page where user can see the
	 * comments customers submitted for a hosted album
	 * @param localAlbumName user selecte name
	 * @param type album type (mattedalbum or lighttablegroup)
	 * @exception IOException
	 */
	private void showCustomerComments(String localAlbumName, String type)
			throws IOException {
		AlbumReview ae = this.findAlbumEntry(localAlbumName, type);
		if (ae == null) {
			String message = "<html>This online album has expired. Please upload "
					+ "<p>the album again using the \"Host a new design\" "
					+ "<p>button.";
			DialogUtils.showMessage(this, message, "Album No Longer Exists",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// check to so if there are any comments on the album
		if (!WebAlbumConfig.hasComments(Registration.getPhotographerId(), ae.getRemoteAlbumId())) {
			// if there are not any comments then
			// use a dialog box to let the user know this
			String prompt = "No comments for this album have been submitted yet.";
			DialogUtils.showMessage(this, prompt, "No Comments Exist", JOptionPane.WARNING_MESSAGE);
			buildHomePage();
			return;
		}
		ArrayList remoteParms = new ArrayList();
		remoteParms.add("album_id");
		remoteParms.add(ae.getRemoteAlbumId());

		pageController.showAlbumFeedback("browser_page_view_comments",
				remoteParms);
	}

	/**
	 * <code>showServerError</code> error dialog listing an error from the server
	 * @param err error label to display
	 */
	private void showServerError(String err) {
		String prompt = "<html>There was an error connecting to the Pictora server. "
				+ "<p>Please wait a few minutes and try again. If this"
				+ "<p>problem persists please report this to Pictora:"
				+ "<p><p>" + err;
		DialogUtils.showMessage(this.imageMain, prompt, "Error Connecting",
				JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * <code>ImageSelectPanel</code> Can select multiple images Extends
	 * JPanel Implements MouseListener so user can toggle which images are
	 * selected Implements ItemListener to show when image selected
	 */
	private class ImageSelectPanel extends JPanel implements MouseListener,
			ItemListener {

		/** Checkbox that displays if image is selected */
		private JCheckBox cb = new JCheckBox();

		/** Image assigned to this panel */
		private ImageItem photo = null;

		/** Size of picture */
		private int sideLength = AppSettings.getThumbnailSize() + 10;

		/**
		 * Default background panel
		 */
		private final Color defaultBackground = new JPanel().getBackground();

		/**
		 * <code>ImageSelectPanel</code> Creates a new <code>ImageSelectPanel</code>
		 * instance. Displays the thumbnail of the image and a checkbox so user
		 * can select specific images
		 * @param photo ImageItem that this panel is displaying
		 */
		public ImageSelectPanel(ImageItem photo) {
			this.photo = photo;

			double[][] selSize = {
					{ this.sideLength, 5, 20 },
					{ this.sideLength } };
			this.setLayout(new TableLayout(selSize));

			this.add(cb, "2,0");

			this.setBorder(new LineBorder(Color.darkGray, 1, true));
			this.addMouseListener(this);
			cb.addItemListener(this);
		}

		/**
		 * <code>isChecked</code> true if selected false if not
		 * @return boolean 
		 */
		public boolean isChecked() {
			return this.cb.isSelected();
		}

		/**
		 * paints the image in the panel (centers it on panel)
		 * @param g <code>Graphics</code> needs <code>g</code>
		 */
		public void paint(Graphics g) {
			super.paint(g);

			int deltaX = (this.sideLength / 2) - photo.getThumbnail().getWidth()
					/ 2;
			int deltaY = (this.sideLength / 2) - photo.getThumbnail().getHeight()
					/ 2;
			g.drawImage(photo.getThumbnail(), deltaX, deltaY, null);
		}

		/**
		 * Returns <code>photo</code>
		 * @return ImageItem
		 */
		public ImageItem getPhoto() {
			return this.photo;
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		/**
		 * If panel is clicked mark checkbox selected/notselected
		 * @param e <code>MouseEvent</code> needs <code>e</code>
		 */
		public void mouseClicked(MouseEvent e) {
			cb.setSelected(!(cb.isSelected()));
			if (cb.isSelected()) {
				this.setBackground(Color.blue);
			} else {
				this.setBackground(defaultBackground);
			}
		}

		public void itemStateChanged(ItemEvent e) {
			if (cb.equals(e.getSource())) {
				if (cb.isSelected()) {
					this.setBackground(Color.blue);
				} else {
					this.setBackground(defaultBackground);
				}
			}
		}
	}
}

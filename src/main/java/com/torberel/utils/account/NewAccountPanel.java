/*
 * Lays out the first registration step for a new user: personal and studio details, then the email
 * address and password for the account. Each field starts with the shared CustomerData attribute
 * for that entry, so a rebuilt form shows earlier values again. Clicking the continue button or
 * pressing Enter in the confirm-password field hands this panel to the AccountSetupHandler through
 * submit. showError lets the user retry or cancel through the same handler.
 */
package com.torberel.utils.account;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import layout.TableLayout;

/**
 * Panel for new account setup and registration for new users.
 */
public class NewAccountPanel extends JPanel implements ActionListener {
	
	protected Component parent = null;  // Parent frame
	
	private AccountSetupHandler controller = null;
	/**
	 * Source of the initial text of every field; this class only reads attributes from it and
	 * never writes entered values back.
	 */
	private CustomerData settings = null;
	
	// Fields
	protected JTextField firstNameField = null;
	protected JTextField lastNameField = null;
	protected JTextField studioNameField = null;
	protected JTextField phoneNumberField = null;
	protected JTextField addressLine1Field = null;
	protected JTextField cityField = null;
	protected JTextField stateField = null;
	protected JTextField zipCodeField = null;
	protected JTextField websiteField = null;
	protected JTextField emailField = null;
	protected JTextField confirmEmailField = null;
	/**
	 * Declared as JTextField but created as a JPasswordField in buildForm, which extends
	 * JTextField, so its characters are masked; the same holds for confirmPasswordField.
	 */
	protected JTextField passwordField = null;
	protected JTextField confirmPasswordField = null;
	
	/**
	 * Constructor for new account panel.
	 * @param p Parent container to show this account panel in.
	 * @param controller Controller for form, which receives events from form.
	 */
	public NewAccountPanel(Container p, AccountSetupHandler controller, CustomerData settings) {
		parent = p;
		this.controller = controller;
		this.settings = settings;
		
		buildForm();
	} // end constructor
	
	/**
	 * Build controls on form.
	 */
	private void buildForm() {
		// defHeight is the height of each one-line field row and gapSpace the spacing between
		// fields. The note panel reuses both so its rows match the fields above.
		int defHeight = 22;
		int gapSpace = 6;
		
		// Label columns 1 to 3 add up to 135 pixels (60+45+30) and field columns 4 to 8 to 220
		// pixels (50+50+50+25+45). These are the widths of the note panel's two columns, so all
		// labels and fields line up. Rows 6 to 22 alternate field rows and gaps, row 24 is the
		// one-pixel separator, row 26 the note panel and row 28 the button.
		double[][] size = 	{{10, 60, 45, 30, 50, 50, 50, 25, 45, 1, 10},
							 {10, 0, 0, 30, 
							 	0, 10, 
							 	defHeight, gapSpace, defHeight, gapSpace, defHeight, gapSpace, defHeight, 
							 	gapSpace, defHeight, gapSpace, defHeight, gapSpace, defHeight, gapSpace,
							 	defHeight, gapSpace, defHeight, 10, 1, 
							 	10, TableLayout.PREFERRED, 20, TableLayout.PREFERRED, 20}};
							 
		setLayout(new TableLayout(size));

		add(new JLabel("<html><font size=5><strong>New Account Setup", JLabel.CENTER), "1,3,9,3");
		add(new JLabel("<html><strong>Setup: Step 1 of 3", JLabel.CENTER), "1,4,9,4");
		
		add(new JLabel("<html><font size=4>First Name:", JLabel.RIGHT), "1,6,3,6");
		// Each field is created only while still null, so an existing field keeps its component
		// and just gets its text reset from settings.
		if (firstNameField == null) firstNameField = new JTextField();
		firstNameField.setText(settings.getAttribute("FirstName"));
		firstNameField.grabFocus();
		add(firstNameField, "4,6,8,6");
		
		add(new JLabel("<html><font size=4>Last Name:", JLabel.RIGHT), "1,8,3,8");
		if (lastNameField == null) lastNameField = new JTextField();
		lastNameField.setText(settings.getAttribute("LastName"));
		add(lastNameField, "4,8,8,8");
		
		add(new JLabel("<html><font size=4>Studio Name:", JLabel.RIGHT), "1,10,3,10");
		if (studioNameField == null) studioNameField = new JTextField();
		studioNameField.setText(settings.getAttribute("StudioName"));
		add(studioNameField, "4,10,8,10");
		
		add(new JLabel("<html><font size=4>Phone Number:", JLabel.RIGHT), "1,12,3,12");
		if (phoneNumberField == null) phoneNumberField = new JTextField();
		phoneNumberField.setText(settings.getAttribute("PhoneNumber"));
		add(phoneNumberField, "4,12,8,12");
		
		add(new JLabel("<html><font size=4>Street Address:", JLabel.RIGHT), "1,14,3,14");
		if (addressLine1Field == null) addressLine1Field = new JTextField();
		addressLine1Field.setText(settings.getAttribute("AddressLine1"));
		add(addressLine1Field, "4,14,8,14");
		
		add(new JLabel("<html><font size=4>City:", JLabel.RIGHT), "1,16,3,16");
		if (cityField == null) cityField = new JTextField();
		cityField.setText(settings.getAttribute("City"));
		add(cityField, "4,16,8,16");
		
		add(new JLabel("<html><font size=4>State:", JLabel.RIGHT), "1,18,3,18");
		if (stateField == null) stateField = new JTextField();
		stateField.setText(settings.getAttribute("State"));
		// State uses only column 4, 50 pixels wide, while Zip Code below spans columns 4 and 5 for
		// 100 pixels.
		add(stateField, "4,18");
		
		add(new JLabel("<html><font size=4>Zip Code:", JLabel.RIGHT), "1,20,3,20");
		if (zipCodeField == null) zipCodeField = new JTextField();
		zipCodeField.setText(settings.getAttribute("ZipCode"));
		add(zipCodeField, "4,20,5,20");
		
		add(new JLabel("<html><font size=4>Website Address:", JLabel.RIGHT), "1,22,3,22");
		if (websiteField == null) websiteField = new JTextField();
		websiteField.setText( settings.getAttribute("WebSite")); 
		add(websiteField, "4,22,8,22");
		
		// Add line
		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		separator.setBackground(Color.black);
		// Spans every column from 0 to 10, so the line runs across the full width, including the
		// margins.
		add(separator, "0,24,10,24");
		
		// Note panel
		double[][] notePanelSize = 	{{135, 220, 10},
									 {TableLayout.PREFERRED, 10, defHeight, gapSpace, defHeight, 
									 	10, defHeight, gapSpace, defHeight, gapSpace, TableLayout.FILL}};
		// Columns repeat the 135 and 220 pixel label and field widths above. Row 0 is the note,
		// rows 2 and 4 the email pair, and rows 6 and 8 the password pair, with a 10 pixel break
		// between the pairs.
		JPanel notePanel = new JPanel(new TableLayout(notePanelSize));
		
		String noteText = "<html><font size=3><strong>Note:</strong> Please write down and save the following information," +
						  "<p> as it will be used to access your account information. The<p>" +
						  "email address you choose will become your username, and<p>" +
						  "the password must be at least 6 characters.";
		notePanel.add(new JLabel(noteText, JLabel.CENTER), "0,0,1,0");
	
		notePanel.add(new JLabel("<html><font size=4>Email Address:", JLabel.RIGHT), "0,2");
		if (emailField == null) emailField = new JTextField();
		emailField.setText(settings.getAttribute("EmailAddress"));
		notePanel.add(emailField, "1,2");
		
		notePanel.add(new JLabel("<html><font size=4>Confirm Email:", JLabel.RIGHT), "0,4");
		if (confirmEmailField == null) confirmEmailField = new JTextField();
		confirmEmailField.setText(settings.getAttribute("ConfirmedEmailAddress"));
		notePanel.add(confirmEmailField, "1,4");
		
		notePanel.add(new JLabel("<html><font size=4>Create Password:", JLabel.RIGHT), "0,6");
		if (passwordField == null) passwordField = new JPasswordField();
		passwordField.setText(settings.getAttribute("Password"));
		notePanel.add(passwordField, "1,6");
		
		notePanel.add(new JLabel("<html><font size=4>Confirm Password:", JLabel.RIGHT), "0,8");
		if (confirmPasswordField == null) confirmPasswordField = new JPasswordField();
		confirmPasswordField.setText(settings.getAttribute("ConfirmedPassword"));
		confirmPasswordField.addActionListener(this);
		// Same command as the continue button, so Enter in the last field submits the form.
		confirmPasswordField.setActionCommand("sendregistrationinfo");
		notePanel.add(confirmPasswordField, "1,8");		
		// Placed from column 1 so the note panel's first column starts where the labels above
		// start.
		add(notePanel, "1,26,10,26");
		
		// Button panel
		double[][] buttonPanelSize = 	{{.5, TableLayout.PREFERRED, .5},
										 {TableLayout.PREFERRED}};
		// Equal 0.5 columns on both sides centre the preferred-width button.
		JPanel buttonPanel = new JPanel(new TableLayout(buttonPanelSize));
		JButton continueButton = new JButton("<html><font size=4>Continue Northwind Photo Setup >");
		continueButton.addActionListener(this);
		continueButton.setActionCommand("sendregistrationinfo");
		
		buttonPanel.add(continueButton, "1,0");		
		add(buttonPanel, "0,28,10,28");
	} // end buildForm
	
	protected void showError(String errorMessage, String extErr) {
		String optionPaneMessage = "<html>There was a problem connecting to the Northwind Photo <p>" +
		"server. Please wait a few seconds and try again. If<p>" +
		"this problem persists please report the follow error <p>" +
		"to Northwind Photo:<p><p>" + extErr;
	
		// A non-null errorMessage replaces the standard preface, with extErr still appended after
		// it.
		if (errorMessage != null) {
			optionPaneMessage = errorMessage + extErr;
		}
		String choices[] = {"Try Again", "Cancel and Close Program"};
		int choice = JOptionPane.showOptionDialog(this, optionPaneMessage, "Error", JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE, null, choices, choices[0]);

		// Only Try Again (index 0) keeps the form open. The other option, or closing the dialog,
		// calls controller.cancel().
		if (choice == 0)
			return;
		else
			controller.cancel();
	} // end showError

	public void actionPerformed(ActionEvent ae) {
		String ac = ae.getActionCommand();
	
		if (ac == null) return;
		
		// Only the registration command is handled, and submit receives this panel rather than the
		// event.
		if (ac.equals("sendregistrationinfo")) {
			controller.submit(this);
		}
	} // end actionPerformed
	
} // end NewAccountPanel.java

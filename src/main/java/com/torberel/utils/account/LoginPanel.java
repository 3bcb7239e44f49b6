/*
 * Builds the sign-in screen for an existing account, plus modal dialogs for recovering a username,
 * resetting a password and changing a password. The constructor either lays out a heading over the
 * login form or, in login mode, opens the change-password dialog at once when the LoginHandler
 * allows a retry. Each button, link and Enter key goes through actionPerformed by action command.
 * Each command either hands this panel to the LoginHandler or opens another dialog. The shared
 * dialog field holds whichever reset or change-password dialog was built last, and closeDialog
 * disposes that one.
 */
package com.torberel.utils.account;

import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.ui.HyperlinkLabel;
import com.torberel.utils.DialogUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import layout.TableLayout;

/**
 * The panel is the ActionListener for every control it creates, so controls are told apart only by
 * their action command strings.
 */
public class LoginPanel extends JPanel implements ActionListener {
	/**
	 * Used both as the owner of the modal dialogs and as the area they are placed against;
	 * showResetPassword casts it to Dialog, showChangePassword to Frame or Dialog.
	 */
	protected Component parent = null; // Parent frame
	/**
	 * Reassigned by each show method, so only the most recently built dialog can be disposed
	 * through closeDialog.
	 */
	protected JDialog dialog = null; // Dialog for password reset and change
	
	// Login
	protected JTextField usernameField = null;
	protected JPasswordField passwordField = null;
	
	// Reset Password
	protected JTextField resetEmailField = null;
	
	// Change Password
	protected JTextField currentPasswordField = null;
	protected JTextField newPasswordField = null;
	protected JTextField confirmPasswordField = null;
		
	
	private LoginHandler controller = null;
	
	private CustomerData settings = null;
	/**
	 * When true, buildLayout adds no components to this panel and only opens the change-password
	 * dialog.
	 */
	protected boolean loginMode = false;
	
	public LoginPanel(Container p, LoginHandler controller, CustomerData settings, boolean loginMode) {
		parent = p;
		this.controller = controller;
		this.settings = settings;
		this.loginMode = loginMode;
		// Runs last because buildLayout reads controller, settings and loginMode. In login mode
		// the modal dialog it may open blocks here until that dialog is closed.
		buildLayout();
	} // end constructor
	
	private void buildLayout() {
		if (!loginMode) {
			// One preferred-width column. The rows are a 10 pixel top margin, a 30 pixel heading
			// row and a preferred-height row for the form, matching the "0,1" and "0,2"
			// constraints below.
			double[][] size = {{TableLayout.PREFERRED}, {10, 30, TableLayout.PREFERRED}};
			setLayout(new TableLayout(size));
			add(new JLabel("<html><font size=5><strong>Existing User Login", JLabel.CENTER), "0,1");
			add(createLoginPanel(), "0,2");
		} else {
			// In login mode go straight to the change password dialog, if allowed
			if (controller.canRetryLogin(this))
				showChangePassword(false);
		}
	}
	
	// Panel for existing account login
	public JPanel createLoginPanel() {
		// Columns are 10 pixel margins around a preferred label column and a filling field column.
		// Rows 3 and 5 are the 22 pixel username and password rows, rows 7 and 9 hold the two
		// links, and row 11 holds the button panel.
		double[][] size= 	{{10,TableLayout.PREFERRED,TableLayout.FILL,10},
							 {10,TableLayout.PREFERRED,10,22,6,22,6,TableLayout.PREFERRED,3,
							  TableLayout.PREFERRED,22,TableLayout.PREFERRED}};
		JPanel loginPanel = new JPanel(new TableLayout(size));
		
		String noteText = "<html><font size=3><strong>Note:</strong> Your username is the original email address<p>" +
						  "used to create your account.";
		// The constraint "1,1,2,1" spans the note across both the label and field columns of row
		// 1.
		loginPanel.add(new JLabel(noteText, JLabel.RIGHT), "1,1,2,1");
		
		loginPanel.add(new JLabel("<html><font size=4>Username: ", JLabel.RIGHT), "1,3");
		
		String initialUsername = WebAlbumPreferences.getUid();
		// A non-empty ChangePWNewPassword2 attribute switches the prefill from the stored
		// preference to LoginEmailAddress. A null attribute also switches it, because only an
		// exact "" keeps the preference value.
		if(!"".equals(settings.getAttribute("ChangePWNewPassword2"))){
			initialUsername = settings.getAttribute("LoginEmailAddress");
		}
		
		// A null username from either source shows as an empty field.
		usernameField = new JTextField(initialUsername==null?"":initialUsername);
		loginPanel.add(usernameField, "2,3");
		
		loginPanel.add(new JLabel("<html><font size=4>Password: ", JLabel.RIGHT), "1,5");
		passwordField = new JPasswordField();
		passwordField.addActionListener(this);
		// Shares the Login button's command, so pressing Enter in the password field submits the
		// login just like clicking the button.
		passwordField.setActionCommand("loginuser");
		loginPanel.add(passwordField, "2,5");
		
		HyperlinkLabel forgotUsernameLink = new HyperlinkLabel("Forgot your username?", null);
		forgotUsernameLink.addActionListener(this);
		forgotUsernameLink.setActionCommand("forgotusernamelinkpressed");
		loginPanel.add(forgotUsernameLink, "2,7");
		
		HyperlinkLabel forgotPasswordLink = new HyperlinkLabel("Forgot your password?", null);
		forgotPasswordLink.addActionListener(this);
		forgotPasswordLink.setActionCommand("forgotpasswordlinkpressed");
		loginPanel.add(forgotPasswordLink, "2,9");
		
		// Button panel
		double[][] buttonPanelSize = 	{{.5, TableLayout.PREFERRED, .5},
										 {TableLayout.PREFERRED}};
		// The two 0.5 columns split the leftover width evenly, which centres the preferred-width
		// button in column 1.
		JPanel buttonPanel = new JPanel(new TableLayout(buttonPanelSize));
		JButton loginUserButton = new JButton("<html><font size=4>Login");
		loginUserButton.addActionListener(this);
		loginUserButton.setActionCommand("loginuser");
		
		buttonPanel.add(loginUserButton, "1,0");
		// Spans columns 1 to 2 of row 11 so the button is centred under both the labels and the
		// fields.
		loginPanel.add(buttonPanel, "1,11,2,11");
		
		return loginPanel;
	} // end createLoginPanel
	
	protected void showError(String errorMessage, String extErr) {
		// The default text ends with extErr. A non-null errorMessage replaces only this preface,
		// and extErr is still appended after it.
		String optionPaneMessage = "<html>There was a problem connecting to the Northwind Photo <p>" +
		"server. Please wait a few seconds and try again. If<p>" +
		"this problem persists please report the follow error <p>" +
		"to Northwind Photo:<p><p>" + extErr;
	
		if (errorMessage != null) {
			optionPaneMessage = errorMessage + extErr;
		}
		String choices[] = {"Try Again", "Cancel and Close Program"};
		int choice = JOptionPane.showOptionDialog(this, optionPaneMessage, "Error", JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE, null, choices, choices[0]);

		// Index 0 is Try Again, which just returns. Cancel and Close Program, or closing the
		// dialog (which returns -1), goes to controller.cancel().
		if (choice == 0)
			return;
		else
			controller.cancel();
	} // end showError
	
	protected void showForgotUsername() {
		JPanel panel = new JPanel(new GridLayout(0,1));
		String line1Text = "<html>If you have forgotten your user name, please contact Northwind Photo Technical Support<br>" +
				"using the following link:";
		String line3Text = "<html>Please do NOT create a new account with the same email address, as this may create<br>" +
				"problems with your storefront.";
		panel.add(new JLabel(line1Text));
		panel.add(new HyperlinkLabel("http://www.northwindphoto.example/website2/support-tickets.php"));
		panel.add(new JLabel(line3Text));

		JOptionPane.showMessageDialog(parent, panel, "Contact Northwind Photo Support", 
				JOptionPane.INFORMATION_MESSAGE, null);
	} // end showForgotUsername 
	
	protected void showResetPassword() {
		// Modal with parent as owner, so setVisible(true) below blocks until the dialog is
		// disposed.
		dialog = new JDialog((Dialog)parent, "Reset Your Password", true);

		double INC = TableLayout.PREFERRED;
		// Row 1 holds the note, row 3 the username label and field, and row 5 the buttons. The
		// field column is fixed at 225 pixels, while the label column fills what is left.
		double[][] size = { {10, 15, TableLayout.FILL, 225, 15, 10},
				{10, INC, 10, INC, 10, INC, 10} };
		dialog.getContentPane().setLayout(new TableLayout(size));
		dialog.getContentPane().removeAll();
		
		String noteText = "<html><font size=3>Please re-enter your username below, and click submit.<p>" +
						  "Once you have done this, a new password will be<p>" +
						  "generated for your account, and you will be notified via<p>" +
						  "email. You will then be able to change this new<p>" +
						  "password to something else.";
		JLabel note = new JLabel(noteText, JLabel.CENTER);
		dialog.getContentPane().add(note, "1,1,4,1");
		
		JLabel tempLabel = new JLabel("<html><font size=3>Username: ", JLabel.CENTER);
		dialog.getContentPane().add(tempLabel, "2,3");
		resetEmailField = new JTextField();
		resetEmailField.addActionListener(this);
		// Enter in the username field sends the same reset request as the Set Password button.
		resetEmailField.setActionCommand("resetpasswordandemail");
		dialog.getContentPane().add(resetEmailField, "3,3");
		
		// Button panel
		double[][] buttonPanelSize = 	{{.5, INC, 5, INC, .5},
										 {INC}};
		JPanel buttonPanel = new JPanel(new TableLayout(buttonPanelSize));
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		cancel.setActionCommand("cancel");
		
		JButton okButton = new JButton("Set Password");
		okButton.addActionListener(this);
		okButton.setActionCommand("resetpasswordandemail");
		
		buttonPanel.add(cancel, "1,0");
		buttonPanel.add(okButton, "3,0");
		dialog.getContentPane().add(buttonPanel, "1,5,4,5");
		
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.repaint();
		// pack fixes the dialog size before it is read for positioning, so the location is
		// computed from the final size.
		dialog.pack();
		dialog.setLocation(DialogUtils.getLocationRelativeTo(dialog.getSize(), parent.getBounds()));
		dialog.setVisible(true);
	} // end showResetPassword	
		   
	/**
	 * Returns the index of the pressed option: 0 for Cancel, 1 for Continue, and -1 if the dialog
	 * is closed without a choice.
	 */
	protected int showPasswordWarning() {
		String warningText = "<html>PLEASE NOTE: If you choose to change your password you will NOT <p>" +
			"be able to download any credit card information for any previous <p>" +
			"online storefront orders you may have received.<p><p>" +
			"If there are any unprocessed credit cards you will have to contact<p>" +
			"the customer to get their billing information.";
		String title = "Change Password Warning";
		String[] options = {"Cancel","Continue"};
		return JOptionPane.showOptionDialog(parent, warningText, title,
			    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
			    null,/* icon */options,/* button titles */options[0]);
	}
	
	/**
	 * didSetup only picks the note text. True tells the user a new password was emailed and must
	 * be changed; false is the normal change request.
	 */
	protected void showChangePassword(boolean didSetup) {
		// JDialog offers owner constructors for Frame and Dialog, so a Frame parent takes the
		// first branch and any other parent type takes the Dialog cast.
		if (parent instanceof java.awt.Frame)
			dialog = new JDialog((Frame)parent, "Change Password", true);
		else
			dialog = new JDialog((Dialog)parent, "Change Password", true);

		double INC = TableLayout.PREFERRED;
		double gap =20; 
		// The new and confirm rows sit 6 pixels apart, while the other blocks are separated by 20
		// pixel gaps; the button panel goes in row 9.
		double[][] size = { {10, 15, INC, 225, 15, 10},
				{10, INC, gap, INC, gap, INC, 6, INC, gap, INC, 10} };
		dialog.getContentPane().setLayout(new TableLayout(size));
		dialog.getContentPane().removeAll();
		
		String noteText = "";
		if (didSetup) {
			noteText = "<html><font size=3><strong>Please check your email.</strong> Your new password was sent,<p>" +
					   "and now must be changed. Enter the emailed password for the<p>" +
					   "'Current Password' field, then choose a new password.";
		} else {
			noteText = "<html><font size=3>To change your password, please enter your current password<p>" +
					   "below, then choose a new one.";
		}
		JLabel note = new JLabel(noteText, JLabel.CENTER);
		dialog.getContentPane().add(note, "1,1,4,1");
		
		JLabel currentPasswordLabel = new JLabel("<html><font size=3>Current Password: ", JLabel.RIGHT);
		dialog.getContentPane().add(currentPasswordLabel, "2,3");
		
		currentPasswordField = new JTextField();
		dialog.getContentPane().add(currentPasswordField, "3,3");
		
		JLabel newPasswordLabel = new JLabel("<html><font size=3>New Password: ", JLabel.RIGHT);
		dialog.getContentPane().add(newPasswordLabel, "2,5");
		
		newPasswordField = new JTextField();
		dialog.getContentPane().add(newPasswordField, "3,5");
		
		JLabel confirmPasswordLabel = new JLabel("<html><font size=3>Re-Type New Password: ", JLabel.RIGHT);
		dialog.getContentPane().add(confirmPasswordLabel, "2,7");
		
		confirmPasswordField = new JTextField();
		confirmPasswordField.addActionListener(this);
		// Enter in the confirm field submits the change just like the Reset Password button. The
		// other two fields have no listener.
		confirmPasswordField.setActionCommand("changepasswordsubmitted");
		dialog.getContentPane().add(confirmPasswordField, "3,7");
		
		// Button panel
		double[][] buttonPanelSize = 	{{.5, INC, 5, INC, .5},
										 {INC}};
		JPanel buttonPanel = new JPanel(new TableLayout(buttonPanelSize));
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		cancel.setActionCommand("cancel");
		
		JButton okButton = new JButton("Reset Password");
		okButton.addActionListener(this);
		okButton.setActionCommand("changepasswordsubmitted");
		
		buttonPanel.add(cancel, "1,0");
		buttonPanel.add(okButton, "3,0");
		dialog.getContentPane().add(buttonPanel, "1,9,4,9");
		
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.repaint();
		dialog.pack();
		dialog.setLocation(DialogUtils.getLocationRelativeTo(dialog.getSize(), parent.getBounds()));
		dialog.setVisible(true);
	} // end showChangePassword
	
	/**
	 * Disposes only the dialog held in the dialog field, which is whichever one was shown last.
	 */
	protected void closeDialog() {
		dialog.dispose();
	} // end closeDialog 

	public void actionPerformed(ActionEvent ae) {
		String ac = ae.getActionCommand();

		// Events without a command are ignored.
		if (ac == null) return;
		
		if (ac.equals("loginuser")) {						// User hit continue from login, ie- username and pw submitted
			controller.submitLogin(this);
		} else if (ac.equals("forgotusernamelinkpressed")) {	// User clicked forgot username link
			showForgotUsername();
		} else if (ac.equals("forgotpasswordlinkpressed")) {	// User clicked forgot password link
			// The reset dialog opens only when the controller allows another attempt; otherwise
			// the link does nothing.
			if(controller.canRetryLogin(this))  
			    showResetPassword();
		} else if (ac.equals("resetpasswordandemail")) {	// User hit submit from reset
			// The reset dialog stays open when authentication fails. On success it is disposed
			// first, then the dialog field is replaced by the new change-password dialog, opened
			// with didSetup true.
			if (controller.authenticateSession(this,resetEmailField.getText())) {
				closeDialog();
				showChangePassword(true);
			}
		} else if (ac.equals("changepasswordsubmitted")) {	// User hit submit from change password
			// The controller receives this panel and does the work; no dialog is closed here.
			controller.changePassword(this);				
		} else if (ac.equals("cancel")) {
			// Shared by the Cancel buttons of both dialogs, which works because each dialog sets
			// the dialog field when it is shown.
			closeDialog();
		}
	} // end actionPerformed
		
} // end LoginPanel.java
